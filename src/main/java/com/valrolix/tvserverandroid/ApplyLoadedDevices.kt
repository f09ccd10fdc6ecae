/*
 * Hands a loaded device list to HomeActivity's deviceAdapter without notifying the user.
 */
package com.valrolix.tvserverandroid

internal suspend fun HomeActivity.applyLoadedDevices(devices: List<Device>) {
    deviceAdapter.updateDevices(devices)
}
