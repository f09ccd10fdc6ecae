/*
 * Reads every stored device through the activity's databaseHelper and returns the list.
 */
package com.valrolix.tvserverandroid

class LoadDevicesBlock(private val activity: HomeActivity) {
    suspend operator fun invoke(): List<Device> = activity.databaseHelper.getAllDevices()
}
