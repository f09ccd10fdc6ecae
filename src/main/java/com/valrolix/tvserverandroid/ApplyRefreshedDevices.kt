/*
 * Replaces the adapter's devices with the refreshed list, then shows a short confirmation toast.
 */
package com.valrolix.tvserverandroid

import android.widget.Toast

internal suspend fun HomeActivity.applyRefreshedDevices(updatedDevices: List<Device>) {
    deviceAdapter.updateDevices(updatedDevices)
    Toast.makeText(this, "Devices refreshed", Toast.LENGTH_SHORT).show()
}
