/*
 * Toggles a device timer: paused ones are resumed in the database and sent /remove, and running
 * ones are paused and sent pause text; both branches then refresh the screen on the main thread.
 */
package com.valrolix.tvserverandroid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.pauseOrResumeDeviceTimer(device: Device) {
    if (device.timerIsPaused) {
        databaseHelper.resumeDeviceTimer(device.id, 0L)
        sendCommandToDevice(device, "/remove")
        withContext(Dispatchers.Main) {
            showResumedTimer(device)
        }
    } else {
        databaseHelper.pauseDeviceTimer(device.id)
        // Uses a fixed fallback text when the pause template lookup returns null.
        val pauseTemplate =
            templateManager.getTemplateContent("pause")
                ?: "Rental Sedang Berhenti"
        sendPauseTextToDevice(device, pauseTemplate)
        withContext(Dispatchers.Main) {
            showPausedTimer(device)
        }
    }
}
