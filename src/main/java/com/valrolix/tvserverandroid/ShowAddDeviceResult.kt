/*
 * An id above zero means the insert succeeded, so devices reload; zero or negative shows a failure
 * toast.
 */
package com.valrolix.tvserverandroid

import android.widget.Toast

internal suspend fun HomeActivity.showAddDeviceResult(id: Long) {
    if (id > 0) {
        loadDevices()
        Toast.makeText(this, "Device added successfully", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "Failed to add device", Toast.LENGTH_SHORT).show()
    }
}
