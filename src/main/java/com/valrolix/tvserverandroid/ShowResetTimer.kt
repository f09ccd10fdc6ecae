/*
 * Resets a device's timer in the adapter without reloading, then rechecks the background service
 * and lock template before toasting.
 */
package com.valrolix.tvserverandroid

import android.widget.Toast

internal suspend fun HomeActivity.showResetTimer(device: Device) {
    // Keeps the countdown mode; every other timer field returns to zero or false.
    deviceAdapter.updateDeviceTimer(
        deviceId = device.id,
        durationMinutes = 0,
        startTime = 0,
        isActive = false,
        isCountdown = device.timerIsCountdown,
        isPaused = false,
        pausedTime = 0L
    )
    checkAndManageBackgroundService()
    templateManager.sendDeviceLockTemplateIfNeeded()
    Toast.makeText(this, "Timer ${device.name} direset", Toast.LENGTH_SHORT).show()
}
