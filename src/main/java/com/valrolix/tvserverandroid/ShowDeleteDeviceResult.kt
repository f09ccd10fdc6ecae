/*
 * On success it reloads the device list, then shows a toast; on failure it only shows an error
 * toast.
 */
package com.valrolix.tvserverandroid

import android.widget.Toast

internal suspend fun HomeActivity.showDeleteDeviceResult(success: Boolean) {
    if (success) {
        loadDevices()
        Toast.makeText(this, "Device deleted successfully", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "Failed to delete device", Toast.LENGTH_SHORT).show()
    }
}
