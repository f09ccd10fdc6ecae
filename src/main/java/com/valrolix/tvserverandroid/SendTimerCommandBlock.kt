/*
 * Starts a timer on a device by sending the duration and display text as query parameters to its
 * /timer endpoint. Errors are logged and not rethrown.
 */
package com.valrolix.tvserverandroid

import android.util.Log

class SendTimerCommandBlock(
    private val duration: String,
    private val text: String,
    private val device: Device
) {
    suspend operator fun invoke() {
        try {
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            // Both values are encoded separately so an ampersand or equals sign in either cannot
            // split the query.
            val encodedDuration = java.net.URLEncoder.encode(duration, "UTF-8")
            val encodedText = java.net.URLEncoder.encode(text, "UTF-8")
            // E.g. duration "30" and text "Hi there" give /timer?duration=30&text=Hi+there.
            val url = "http://${device.ipAddress}:${device.port}/timer?duration=$encodedDuration&text=$encodedText"
            val request = okhttp3.Request.Builder().url(url).build()

            // Blocks the calling thread for up to the 5-second timeouts.
            client.newCall(request).execute().use { response ->
                Log.d("HomeActivity", "Timer command sent to ${device.name}: ${response.isSuccessful}")
            }
        } catch (e: Exception) {
            Log.e("HomeActivity", "Error sending timer command to ${device.name}", e)
        }
    }
}
