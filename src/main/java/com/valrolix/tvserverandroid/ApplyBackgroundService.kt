/*
 * Starts the timer background service when timers are active, otherwise stops it.
 */
package com.valrolix.tvserverandroid

internal suspend fun HomeActivity.applyBackgroundService(hasActiveTimers: Boolean) {
    if (hasActiveTimers) {
        startTimerBackgroundService()
    } else {
        stopTimerBackgroundService()
    }
}
