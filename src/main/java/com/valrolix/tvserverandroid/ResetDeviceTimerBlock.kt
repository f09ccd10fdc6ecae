/*
 * Clears a device's stored timer, sends the device the stop text, then refreshes the activity's
 * display for it on the main thread.
 */
package com.valrolix.tvserverandroid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResetDeviceTimerBlock(private val activity: HomeActivity, private val device: Device) {
    suspend operator fun invoke() {
        // Zeroes duration and start time and passes false, but keeps the device's current
        // countdown mode.
        activity.databaseHelper.updateDeviceTimer(
            device.id, 0, 0L, false, device.timerIsCountdown
        )
        
        // Use template for stop
        val template = activity.templateManager.getTemplateContent("stop") ?: "Timer Dihentikan"
        activity.sendPauseTextToDevice(device, template)
        
        withContext(Dispatchers.Main) {
            activity.showResetTimer(device)
        }
    }
}
