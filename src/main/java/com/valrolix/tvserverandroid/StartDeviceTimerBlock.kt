/*
 * Marks a device's timer as started in the activity's adapter with the given duration, start time
 * and mode. It passes true in the slot where ToggleDeviceTimerBlock passes false.
 */
package com.valrolix.tvserverandroid

class StartDeviceTimerBlock(
    private val activity: HomeActivity,
    private val device: Device,
    private val durationMinutes: Int,
    private val startTime: Long,
    private val isCountdown: Boolean
) {
    suspend operator fun invoke() {
        activity.deviceAdapter.updateDeviceTimer(
            device.id,
            durationMinutes,
            startTime,
            true,
            isCountdown,
            false,
            0L
        )
    }
}
