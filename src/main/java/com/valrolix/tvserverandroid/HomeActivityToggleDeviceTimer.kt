/*
 * Ends a device's timer by saving it inactive in the database with its duration, start time and
 * direction kept, then sending the device a pause text, then refreshing the adapter row.
 */
package com.valrolix.tvserverandroid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.toggleDeviceTimerBody(device: Device) {
    databaseHelper.updateDeviceTimer(device.id, device.timerDurationMinutes, device.timerStartTime,
        false, device.timerIsCountdown)

    // Send pause text to device
    sendPauseTextToDevice(device, "Rental Sudah habis")

    // Adapter updates touch views, so they run on the main dispatcher; the paused flag and paused
    // time are passed on unchanged.
    withContext(Dispatchers.Main) {
        deviceAdapter.updateDeviceTimer(
            device.id,
            device.timerDurationMinutes,
            device.timerStartTime,
            false,
            device.timerIsCountdown,
            device.timerIsPaused,
            device.timerPausedTime
        )
    }
}
