/*
 * Deletes a device by id from the database, then reports the outcome on the main thread.
 */
package com.valrolix.tvserverandroid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.deleteDeviceAndReport(device: Device) {
    val success = databaseHelper.deleteDevice(device.id)
    withContext(Dispatchers.Main) {
        showDeleteDeviceResult(success)
    }
}
