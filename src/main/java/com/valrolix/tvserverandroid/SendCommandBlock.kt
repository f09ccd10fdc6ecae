/*
 * Sends one HTTP GET to a device and only logs the outcome, so failures and non-success responses
 * never reach the caller.
 */
package com.valrolix.tvserverandroid

import android.util.Log

class SendCommandBlock(private val device: Device, private val command: String) {
    suspend operator fun invoke() {
        try {
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            
            val url = "http://${device.ipAddress}:${device.port}$command"
            val request = okhttp3.Request.Builder().url(url).build()
            
            // execute() blocks the current thread for up to the 5-second timeouts, since no
            // dispatcher switch happens here.
            client.newCall(request).execute().use { response ->
                Log.d("HomeActivity", "Command $command sent to ${device.name}: ${response.isSuccessful}")
            }
        } catch (e: Exception) {
            Log.e("HomeActivity", "Error sending command $command to ${device.name}", e)
        }
    }
}
