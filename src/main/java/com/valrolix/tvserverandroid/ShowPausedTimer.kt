/*
 * Reloads devices so the paused state shows, then toasts with the device name.
 */
package com.valrolix.tvserverandroid

import android.widget.Toast

internal suspend fun HomeActivity.showPausedTimer(device: Device) {
    loadDevices()
    Toast.makeText(this, "Timer ${device.name} dijeda", Toast.LENGTH_SHORT).show()
}
