/*
 * Reloads the device list, then shows a toast naming the resumed device.
 */
package com.valrolix.tvserverandroid

import android.widget.Toast

internal suspend fun HomeActivity.showResumedTimer(device: Device) {
    loadDevices()
    Toast.makeText(this, "Timer ${device.name} dilanjutkan", Toast.LENGTH_SHORT).show()
}
