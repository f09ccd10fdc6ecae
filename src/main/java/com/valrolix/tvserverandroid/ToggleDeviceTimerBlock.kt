/*
 * Stops a device's timer in the adapter while keeping its duration, start time and mode. The
 * activity then re-checks its background service and sends the lock template if needed, and a
 * toast is shown on the calling dispatcher.
 */
package com.valrolix.tvserverandroid

import android.widget.Toast

class ToggleDeviceTimerBlock(private val activity: HomeActivity, private val device: Device) {
    suspend operator fun invoke() {
        activity.deviceAdapter.updateDeviceTimer(
            device.id,
            device.timerDurationMinutes,
            device.timerStartTime,
            false,
            device.timerIsCountdown,
            false,
            0L
        )
        
        activity.checkAndManageBackgroundService()

        activity.templateManager.sendDeviceLockTemplateIfNeeded()

        Toast.makeText(activity, "Timer dihentikan untuk ${device.name}", Toast.LENGTH_SHORT).show()
    }
}
