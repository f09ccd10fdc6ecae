/*
 * Sends a text to a device's /text endpoint with a plain GET. Each call builds a fresh OkHttp
 * client with 5-second connect and read timeouts, and only success or failure is logged.
 */
package com.valrolix.tvserverandroid

import android.util.Log

class SendPauseTextBlock(private val text: String, private val device: Device) {
    suspend operator fun invoke() {
        try {
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            
            // Form-encodes the text so spaces and symbols survive in the query; e.g. "Game over"
            // becomes "Game+over".
            val encodedText = java.net.URLEncoder.encode(text, "UTF-8")
            val url = "http://${device.ipAddress}:${device.port}/text?text=$encodedText"
            
            val request = okhttp3.Request.Builder().url(url).build()

            // This is a blocking call, and use closes the response. Any exception, including a
            // timeout, is caught below and only logged.
            client.newCall(request).execute().use { response ->
                Log.d("HomeActivity", "Text command sent to ${device.name}: ${response.isSuccessful}")
            }
        } catch (e: Exception) {
            Log.e("HomeActivity", "Error sending text command to ${device.name}", e)
        }
    }
}
