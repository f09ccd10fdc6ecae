/*
 * Reports a rental name change: success reloads the device list and confirms with a toast, while
 * failure shows only an error toast.
 */
package com.valrolix.tvserverandroid

import android.widget.Toast

internal fun HomeActivity.updateDeviceRentalNameResult(success: Boolean) {
    if (success) {
        loadDevices()
        Toast.makeText(this, "Rental name updated successfully", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "Failed to update rental name", Toast.LENGTH_SHORT).show()
    }
}
