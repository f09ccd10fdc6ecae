/*
 * Keeps a license key and its server status in private shared preferences and decides whether the
 * license is valid. When a Wi-Fi, cellular or Ethernet transport exists, it asks the license
 * server over HTTP with Basic auth; otherwise it falls back to a locally stored expiry timestamp.
 * saveLicense must run first to store the key and expiry that isLicenseValid and the getters read,
 * and clearLicense removes all four stored entries together. Network calls run on the IO
 * dispatcher and throw on non-2xx responses, which isLicenseValid catches in order to use the
 * local expiry instead.
 */
package com.valrolix.tvserverandroid

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * All state lives in one preferences file, so separate instances built from any Context of the app
 * see and change the same license data.
 */
class LicenseService(private val context: Context) {

    companion object {
        private const val TAG = "LicenseService"
        private const val BASE_URL = "https://license.vendor.example"
        private const val USERNAME = "YOUR_USERNAME"
        private const val PASSWORD = "YOUR_PASSWORD"
        /**
         * The preferences file name and the four keys that saveLicense writes, isLicenseValid
         * reads and clearLicense removes.
         */
        private const val PREFS_NAME = "license_prefs"
        private const val LICENSE_KEY = "license_key"
        private const val LICENSE_STATUS = "license_status"
        private const val LICENSE_EXPIRY = "license_expiry"
        private const val LAST_CHECK_TIME = "last_check_time"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * With 10-second connect and read timeouts, a stalled server makes checkLicenseStatus throw,
     * and isLicenseValid then falls back to the local expiry check.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * This one pattern both parses stored expiry strings and formats the expiry computed from
     * createdAt, so values written by saveLicense parse back here. The trailing Z is matched as a
     * literal character, not read as a zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

    /**
     * Check if license key exists and is valid
     */
    suspend fun isLicenseValid(): Boolean {
        // With no stored key the result is false at once, and the server is never contacted.
        val storedKey = sharedPreferences.getString(LICENSE_KEY, null)
        if (storedKey == null) {
            Log.d(TAG, "No license key found")
            return false
        }

        // Check if network is available
        if (!isNetworkAvailable()) {
            Log.d(TAG, "No network available, checking local expiry")
            // Offline, validity rests only on the stored expiry, so a key saved without any expiry
            // data counts as invalid.
            return checkLocalLicenseExpiry()
        }

        return try {
            // Verify with server
            val response = checkLicenseStatus(storedKey)
            // Two reply shapes are accepted. With success true and a data object, both isActivated
            // true and status exactly "activated" are needed, so isActivated true with status
            // "expired" gives false. Any other reply, including success false, is judged by a
            // top-level "valid" boolean that defaults to false.
            val isValid = if (response.optBoolean("success", false) && response.has("data")) {
                val data = response.getJSONObject("data")
                val isActivated = data.optBoolean("isActivated", false)
                val status = data.optString("status", "")
                Log.d(TAG, "Server response - isActivated: $isActivated, status: $status")
                isActivated && status == "activated"
            } else {
                response.optBoolean("valid", false)
            }

            Log.d(TAG, "Server license check result: $isValid")

            // Update last check time
            sharedPreferences.edit()
                .putLong(LAST_CHECK_TIME, System.currentTimeMillis())
                .apply()

            // The check time was written even when the result is false, so shouldCheckLicense
            // reports no check is needed for 24 hours after a negative answer too.
            isValid
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check license with server, checking local expiry", e)
            // An HTTP error, a timeout or an unparseable body all end here and use the stored
            // expiry instead.
            checkLocalLicenseExpiry()
        }
    }

    /**
     * Check license expiry locally
     */
    private fun checkLocalLicenseExpiry(): Boolean {
        val expiryStr = sharedPreferences.getString(LICENSE_EXPIRY, null)
        if (expiryStr == null) {
            Log.d(TAG, "No local expiry date found")
            return false
        }

        return try {
            val expiryDate = dateFormat.parse(expiryStr)
            val currentDate = Date()
            // A null parse result counts as invalid, and since after is strict, an expiry equal to
            // the current instant is already invalid.
            val isValid = expiryDate?.after(currentDate) ?: false
            Log.d(TAG, "Local license expiry check: $isValid (expires: $expiryStr)")
            isValid
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing expiry date: $expiryStr", e)
            false
        }
    }

    /**
     * Check if network is available
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            // Only Wi-Fi, cellular and Ethernet transports count. No active network gives null
            // capabilities and so false. Internet reachability is not tested, so a connected
            // network without internet still counts as available, and the later request failure
            // leads to the local fallback.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            networkCapabilities?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Error checking network availability", e)
            false
        }
    }

    /**
     * Save license information locally
     */
    fun saveLicense(licenseKey: String, statusData: JSONObject) {
        Log.d(TAG, "=== SAVE LICENSE DEBUG START ===")
        // Only the first 8 and last 4 characters are logged; a key of 12 characters or fewer
        // appears in full across the two parts.
        Log.d(TAG, "Saving license key: ${licenseKey.take(8)}...${licenseKey.takeLast(4)}")
        Log.d(TAG, "Current time: ${System.currentTimeMillis()}")
        
        val editor = sharedPreferences.edit()
        editor.putString(LICENSE_KEY, licenseKey)
        // The whole status JSON is stored as text; within this class it is only ever removed, by
        // clearLicense.
        editor.putString(LICENSE_STATUS, statusData.toString())

        // Extract expiry date if available
        if (statusData.has("data")) {
            val data = statusData.getJSONObject("data")
            // Expiry precedence: a nested data.expiresAt is used first; otherwise data.createdAt
            // plus one year; a top-level expiresAt only when there is no data object. If none
            // applies, any earlier stored expiry is left untouched.
            if (data.has("expiresAt")) {
                editor.putString(LICENSE_EXPIRY, data.getString("expiresAt"))
            }
            
            // If no expiresAt but has createdAt, calculate 1 year from creation
            if (data.has("createdAt") && !data.has("expiresAt")) {
                try {
                    val createdAtStr = data.getString("createdAt")
                    val calendar = Calendar.getInstance()
                    // A null parse result falls back to the current time, giving an expiry one
                    // year from now. An unparseable string throws instead, is caught below, and
                    // writes no expiry.
                    calendar.time = dateFormat.parse(createdAtStr) ?: Date()
                    calendar.add(Calendar.YEAR, 1)
                    val expiresAt = dateFormat.format(calendar.time)
                    editor.putString(LICENSE_EXPIRY, expiresAt)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to parse createdAt date", e)
                }
            }
        } else if (statusData.has("expiresAt")) {
            editor.putString(LICENSE_EXPIRY, statusData.getString("expiresAt"))
        }

        // Save current time for last check
        editor.putLong(LAST_CHECK_TIME, System.currentTimeMillis())
        // apply updates the in-memory preferences at once and writes to disk later, which is why
        // the reads just below already see the new key and time.
        editor.apply()
        
        // Verify the data was saved
        val savedKey = sharedPreferences.getString(LICENSE_KEY, null)
        val savedTime = sharedPreferences.getLong(LAST_CHECK_TIME, 0)
        Log.d(TAG, "Verification - Saved key: ${savedKey?.take(8)}...${savedKey?.takeLast(4)}")
        Log.d(TAG, "Verification - Saved time: $savedTime")

        Log.d(TAG, "License saved successfully")
        Log.d(TAG, "=== SAVE LICENSE DEBUG END ===")
    }

    /**
     * Revoke license key on the server
     */
    suspend fun revokeLicense(licenseKey: String): JSONObject = withContext(Dispatchers.IO) {
        val json = JSONObject().apply {
            put("licenseKey", licenseKey)
        }

        // Uses the same Basic auth header as the status check. A 2xx reply is parsed as JSON, with
        // an empty body read as "{}". Any other code throws with the body text, and nothing here
        // catches it.
        val request = Request.Builder()
            .url("$BASE_URL/api/licenses/revoke")
            .addHeader("Authorization", getBasicAuthHeader())
            .addHeader("Content-Type", "application/json")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = httpClient.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body?.string() ?: "{}"
            JSONObject(responseBody)
        } else {
            val errorBody = response.body?.string() ?: "Unknown error"
            throw Exception("Failed to revoke license: $errorBody")
        }
    }

    /**
     * Check license status with server
     */
    suspend fun checkLicenseStatus(licenseKey: String): JSONObject = withContext(Dispatchers.IO) {
        // The catch below only logs and rethrows the same exception, so callers see the original
        // type, such as an IO, JSON or HTTP-status failure.
        try {
            Log.d(TAG, "=== CHECK LICENSE STATUS DEBUG START ===")
            Log.d(TAG, "Checking license key: ${licenseKey.take(8)}...${licenseKey.takeLast(4)}")
            Log.d(TAG, "Server URL: $BASE_URL/api/licenses/status")
            
            val json = JSONObject().apply {
                put("licenseKey", licenseKey)
            }
            
            Log.d(TAG, "Request payload prepared")

            val request = Request.Builder()
                .url("$BASE_URL/api/licenses/status")
                .addHeader("Authorization", getBasicAuthHeader())
                .addHeader("Content-Type", "application/json")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            Log.d(TAG, "Making HTTP request...")
            val response = httpClient.newCall(request).execute()
            Log.d(TAG, "Response code: ${response.code}")
            Log.d(TAG, "Response message: ${response.message}")
            
            // use closes the response after the body has been read, on both the success path and
            // the throwing path.
            response.use {
                if (it.isSuccessful) {
                    val responseBody = it.body?.string() ?: "{}"
                    Log.d(TAG, "Response body: $responseBody")
                    // A body that is not a JSON object makes this constructor throw, which reaches
                    // the catch and is rethrown.
                    val result = JSONObject(responseBody)
                    Log.d(TAG, "=== CHECK LICENSE STATUS DEBUG END ===")
                    result
                } else {
                    val errorBody = it.body?.string() ?: "Unknown error"
                    Log.e(TAG, "Server returned error: ${it.code} - $errorBody")
                    Log.e(TAG, "=== CHECK LICENSE STATUS DEBUG END (ERROR) ===")
                    throw Exception("Failed to check license status: HTTP ${it.code} - $errorBody")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Network error checking license status", e)
            Log.e(TAG, "Error type: ${e.javaClass.simpleName}")
            Log.e(TAG, "Error message: ${e.message}")
            Log.e(TAG, "=== CHECK LICENSE STATUS DEBUG END (EXCEPTION) ===")
            throw e
        }
    }

    /**
     * Get stored license key
     */
    fun getStoredLicenseKey(): String? {
        return sharedPreferences.getString(LICENSE_KEY, null)
    }

    /**
     * Clear stored license data
     */
    fun clearLicense() {
        // Only local data is removed; the server is not told, so revocation must go through
        // revokeLicense separately.
        sharedPreferences.edit()
            .remove(LICENSE_KEY)
            .remove(LICENSE_STATUS)
            .remove(LICENSE_EXPIRY)
            .remove(LAST_CHECK_TIME)
            .apply()
        Log.d(TAG, "License data cleared")
    }

    /**
     * Check if license needs server verification
     */
    fun shouldCheckLicense(): Boolean {
        val lastCheck = sharedPreferences.getLong(LAST_CHECK_TIME, 0)
        // The limit is 86,400,000 ms. A stored 0, meaning never checked or cleared, always yields
        // true; a check 25 hours ago yields true, and one 23 hours ago yields false.
        return System.currentTimeMillis() - lastCheck > 24 * 60 * 60 * 1000 // 24 hours
    }

    /**
     * Get basic auth header
     */
    fun getBasicAuthHeader(): String {
        val credentials = "$USERNAME:$PASSWORD"
        // NO_WRAP keeps the encoded "username:password" on one line, because a line break inside a
        // header value would corrupt the request.
        val encodedCredentials = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
        return "Basic $encodedCredentials"
    }

    /**
     * Get license expiry date
     */
    fun getLicenseExpiryDate(): String? {
        // Returns the raw stored string: either the server's expiresAt verbatim or the value
        // computed from createdAt.
        return sharedPreferences.getString(LICENSE_EXPIRY, null)
    }

    /**
     * Get last check time
     */
    fun getLastCheckTime(): Long {
        // Zero means no check or save has happened since install or the last clearLicense.
        return sharedPreferences.getLong(LAST_CHECK_TIME, 0)
    }
}
