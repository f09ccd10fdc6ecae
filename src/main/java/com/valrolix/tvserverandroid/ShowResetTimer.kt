package com.valrolix.tvserverandroid

import android.widget.Toast

internal suspend fun HomeActivity.showResetTimer(device: Device) {
    // Updates only this row in place and keeps countdown mode. The service check and lock template
    // follow.
    deviceAdapter.updateDeviceTimer(
        deviceId = device.id,
        timerDuration = 0,
        timerStartTime = 0,
        timerIsRunning = false,
        timerIsCountdown = device.timerIsCountdown,
        timerIsHourglass = false,
        savedRemainingTime = 0L
    )
    checkAndManageBackgroundService()
    templateManager.sendDeviceLockTemplateIfNeeded()
    Toast.makeText(this, "Timer ${device.name} direset", Toast.LENGTH_SHORT).show()
}
