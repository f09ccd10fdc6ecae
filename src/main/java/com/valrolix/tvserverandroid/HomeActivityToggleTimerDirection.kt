/*
 * Sets a device's countdown flag in the adapter only, with no database write; every other timer
 * field passes through unchanged.
 */
package com.valrolix.tvserverandroid

internal suspend fun HomeActivity.toggleTimerDirectionBody(device: Device, newIsCountdown: Boolean) {
    deviceAdapter.updateDeviceTimer(
        device.id,
        device.timerDurationMinutes,
        device.timerStartTime,
        device.timerIsActive,
        newIsCountdown,
        device.timerIsPaused,
        device.timerPausedTime
    )
}
