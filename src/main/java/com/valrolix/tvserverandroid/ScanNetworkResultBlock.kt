/*
 * Handles a network scan result by storing each found device on the IO dispatcher, reloading the
 * activity's list and reporting the count in a toast.
 */
package com.valrolix.tvserverandroid

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScanNetworkResultBlock(private val foundDevices: List<Device>, private val activity: HomeActivity) {
    suspend operator fun invoke() {
        if (foundDevices.isNotEmpty()) {
            withContext(Dispatchers.IO) { foundDevices.forEach { activity.databaseHelper.insertDevice(it) } }
            activity.loadDevices()
            // The toasts run on whatever dispatcher calls invoke, so that caller must be a Looper
            // thread such as Main.
            Toast.makeText(activity, "Found ${foundDevices.size} devices", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, "No devices found", Toast.LENGTH_SHORT).show()
        }
    }
}
