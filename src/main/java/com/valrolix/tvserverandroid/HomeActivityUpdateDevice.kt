/*
 * After a device update, success reloads the device list and shows a toast; failure shows only an
 * error toast.
 */
package com.valrolix.tvserverandroid

import android.widget.Toast

internal fun HomeActivity.updateDeviceResult(success: Boolean) {
    if (success) {
        loadDevices()
        Toast.makeText(this, "Device updated successfully", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "Failed to update device", Toast.LENGTH_SHORT).show()
    }
}
