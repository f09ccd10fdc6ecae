/*
 * Gates entry to the app behind a license check backed by LicenseService, which stores the key,
 * expiry and last-check time and answers whether the license is valid. On start it fills in any
 * saved key and checks validity on the main thread. Activation posts the key and a per-install
 * device id as JSON on Dispatchers.IO, then switches to Dispatchers.Main for every view change.
 * When a license is accepted, the input container is hidden and a continue button is added next to
 * it, or the user goes straight to HomeActivity. showProgress is the shared toggle that locks the
 * inputs while a check or activation runs.
 */
package com.valrolix.tvserverandroid

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LicenseActivity : AppCompatActivity() {

    private lateinit var etLicenseKey: EditText
    lateinit var btnActivateLicense: Button
    private lateinit var btnCheckStatus: Button
    private lateinit var progressBar: ProgressBar
    lateinit var tvStatus: TextView
    private lateinit var tvLicenseInfo: TextView

    /**
     * Created in onCreate before initViews and setupUI, because setupUI and checkExistingLicense
     * read stored data through it; reading a lateinit before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var licenseService: LicenseService

    companion object {
        private const val TAG = "LicenseActivity"
    }

    /**
     * Views must be bound before setupUI attaches listeners and fills in the key;
     * checkExistingLicense runs last and overwrites the status text once its coroutine starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)

        licenseService = LicenseService(this)

        initViews()
        setupUI()
        checkExistingLicense()
    }

    /**
     * Binds the lateinit view fields; every other method, showProgress included, depends on this
     * having run first.
     */
    private fun initViews() {
        etLicenseKey = findViewById(R.id.etLicenseKey)
        btnActivateLicense = findViewById(R.id.btnActivateLicense)
        btnCheckStatus = findViewById(R.id.btnCheckStatus)
        progressBar = findViewById(R.id.progressBar)
        tvStatus = findViewById(R.id.tvStatus)
        tvLicenseInfo = findViewById(R.id.tvLicenseInfo)
    }

    private fun setupUI() {
        btnActivateLicense.setOnClickListener {
            activateLicense()
        }

        btnCheckStatus.setOnClickListener {
            checkLicenseStatus()
        }

        // If there's stored license key, show it
        val storedKey = licenseService.getStoredLicenseKey()

        // isNullOrEmpty treats a missing key and an empty saved string the same, leaving the field
        // blank; checkExistingLicense refreshes the info text on every branch anyway.
        if(!storedKey.isNullOrEmpty()) {
            etLicenseKey.setText(storedKey)
            updateLicenseInfo()
        }
    }

    private fun checkExistingLicense() {
        // launch without a dispatcher runs on lifecycleScope's main dispatcher, so views are
        // updated directly, and the coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                showProgress(true)
                tvStatus.text = "Checking existing license..."

                if(licenseService.isLicenseValid()) {
                    tvStatus.text = "License is valid!"
                    updateLicenseInfo()

                    // Show button to proceed to main
                    findViewById<LinearLayout>(R.id.llLicenseInputContainer)?.visibility = View.GONE

                    val button = Button(this@LicenseActivity).apply {
                        text = "Lanjutkan ke Aplikasi"
                        setOnClickListener {
                            startHomeActivity()
                        }
                    }

                    // If the container is missing or its parent is not a ViewGroup, the safe calls
                    // skip silently and no continue button appears, while the input stays hidden.
                    findViewById<LinearLayout>(R.id.llLicenseInputContainer)?.parent?.let { parent ->
                        (parent as? ViewGroup)?.addView(button)
                    }
                } else {
                    tvStatus.text = "Please enter a valid license key"
                    updateLicenseInfo()
                }
            } catch (e: Exception) {
                // Any exception from the validity check ends up here; the status shows its
                // message, or "Unknown error" when the message is null.
                Log.e(TAG, "Error checking existing license", e)
                tvStatus.text = "Error checking license: ${e.message ?: "Unknown error"}"
                updateLicenseInfo()
            } finally {
                showProgress(false)
            }
        }
    }

    /**
     * Reads and checks the key on the main thread, runs the HTTP request on Dispatchers.IO, and
     * wraps each UI change in withContext(Dispatchers.Main).
     */
    fun activateLicense() {
        val licenseKey = etLicenseKey.text.toString().trim()

        // A key of only spaces trims to empty, so it shows a dialog and sends no request.
        if(licenseKey.isEmpty()) {
            showMessage("Please enter a license key")
            return
        }

        // Disable the button while activation runs
        btnActivateLicense.isEnabled = false
        btnActivateLicense.text = "Activating..."

        // Every caller wraps this in withContext(Dispatchers.Main). It puts the message in the
        // status, re-enables and relabels the button, and installs a listener that starts
        // activation again and rereads the current key.
        fun showErrorAndRetry(message: String) {
            showError(message)
            btnActivateLicense.isEnabled = true
            btnActivateLicense.text = "Ulangi"
            btnActivateLicense.setOnClickListener { activateLicense() } // Retry
        }

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // showProgress(true) also disables the key field and the status button; the
                // finally block's showProgress(false) re-enables all three on every path, success
                // included.
                withContext(Dispatchers.Main) {
                    showProgress(true)
                    tvStatus.text = "Activating license..."
                }

                Log.d(TAG, "=== ACTIVATE LICENSE DEBUG START ===")
                // Only a slice is logged: for a 20-character key, take(8) gives characters 1–8 and
                // takeLast(4) gives 17–20.
                Log.d(TAG, "License key to activate: ${licenseKey.take(8)}...${licenseKey.takeLast(4)}")
                Log.d(TAG, "License key length: ${licenseKey.length}")

                val url = URL("https://activation.example/api/licenses/activate")

                // The inner finally disconnects once the connection is open, whether the request
                // succeeds, fails or throws while parsing.
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Authorization", licenseService.getBasicAuthHeader())
                        doOutput = true
                        // Each timeout is 10 seconds. A timeout throws into the outer catch and
                        // shows up as "Network error" with a retry.
                        connectTimeout = 10_000
                        readTimeout = 10_000
                    }

                    val jsonInput = JSONObject().apply {
                        put("licenseKey", licenseKey)
                        // generateDeviceId returns the same stored UUID on every call, so repeated
                        // activations from this install send one device id.
                        put("deviceId", generateDeviceId())
                    }

                    // The full license key is kept out of the log
                    Log.d(TAG, "Request body: licenseKey=${licenseKey.take(8)}..., deviceId=${jsonInput.optString("deviceId")}")


                    // The body is UTF-8 JSON with licenseKey and deviceId; the stream is closed by
                    // use before responseCode blocks for the reply.
                    conn.outputStream.use { os ->
                        os.write(jsonInput.toString().toByteArray(Charsets.UTF_8))
                    }

                    val responseCode = conn.responseCode

                    Log.d(TAG, "Response code: $responseCode")

                    // Only status 200 takes the success path. Any other code, 201 included, goes
                    // to the error branch.
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                        Log.d(TAG, "Response body: $responseText")

                        val jsonResponse = JSONObject(responseText)
                        val success = jsonResponse.optBoolean("success", false)
                        Log.d(TAG, "API success status: $success")

                        // success must be true and a data object must exist; otherwise the user
                        // gets the generic failure text and a retry button.
                        if(success && jsonResponse.has("data")) {
                            val data = jsonResponse.getJSONObject("data")
                            val isActivated = data.optBoolean("isActivated", false)
                            val status = data.optString("status", "")
                            val message = jsonResponse.optString("message", "")

                            Log.d(TAG, "License isActivated: $isActivated, status: $status, message: $message")

                            // Accept activation if the license is marked activated
                            // or if message says activated successfully
                            if(isActivated || message.contains("activated successfully", ignoreCase = true) ||
                                message.contains("License activated", ignoreCase = true)) {
                                // saveLicense gets the whole response as well as the key;
                                // updateLicenseInfo then reads back what it stored.
                                licenseService.saveLicense(licenseKey, jsonResponse)
                                Log.d(TAG, "License saved successfully")

                                withContext(Dispatchers.Main) {
                                    tvStatus.text = "License activated successfully!"
                                    updateLicenseInfo()
                                    Toast.makeText(this@LicenseActivity, "License activated successfully!", Toast.LENGTH_SHORT).show()

                                    // Hide the input and offer a button to continue
                                    findViewById<LinearLayout>(R.id.llLicenseInputContainer)?.visibility = View.GONE
                                    // This button calls startMainActivity, which opens
                                    // HomeActivity and finishes this screen.
                                    val button = Button(this@LicenseActivity).apply {
                                        text = "Lanjutkan ke Aplikasi"
                                        setOnClickListener {
                                            startMainActivity()
                                        }
                                    }

                                    findViewById<LinearLayout>(R.id.llLicenseInputContainer)?.parent?.let { parent ->
                                        (parent as? ViewGroup)?.addView(button)
                                    }
                                }
                            } else {
                                withContext(Dispatchers.Main) {
                                    showErrorAndRetry("License key valid but not activated. Please contact administrator.")
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                showErrorAndRetry("License activation failed. Please check your license key.")
                            }
                        }
                    } else {
                        var errorMessage = "License activation failed"
                        var alreadyActivated = false

                        try {
                            // If reading or parsing the error body fails, or it has no message
                            // field, errorMessage keeps its default and the exception is only
                            // logged.
                            val errorText = conn.errorStream.bufferedReader().use { it.readText() }
                            Log.d(TAG, "Error response body: $errorText")

                            val jsonResp = JSONObject(errorText)
                            if(jsonResp.has("message")) {
                                val errorMsg = jsonResp.getString("message")
                                errorMessage = errorMsg

                                // If the error says already activated, treat it as success
                                alreadyActivated = errorMsg.contains("already activated", ignoreCase = true) ||
                                    errorMsg.contains("sudah aktif", ignoreCase = true)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error parsing error response", e)
                        }

                        // Every non-200 outcome ends in exactly one of two cases: go to the app,
                        // or show an error with a retry.
                        if(alreadyActivated) {
                            withContext(Dispatchers.Main) {
                                tvStatus.text = "License already activated!"
                                Toast.makeText(this@LicenseActivity, "License already activated! Proceeding to app...",
                                    Toast.LENGTH_SHORT).show()

                                // Proceed to main activity
                                startMainActivity()
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                showErrorAndRetry(errorMessage)
                            }
                        }
                    }
                } finally {
                    conn.disconnect()
                }
                Log.d(TAG, "=== ACTIVATE LICENSE DEBUG END ===")
            } catch (e: Exception) {
                Log.e(TAG, "=== ACTIVATE LICENSE ERROR ===")
                Log.e(TAG, "Error activating license", e)
                Log.e(TAG, "Error type: ${e.javaClass.simpleName}")
                Log.e(TAG, "Error message: ${e.message}")

                withContext(Dispatchers.Main) {
                    showErrorAndRetry("Network error: ${e.message}")
                }
                Log.e(TAG, "=== ACTIVATE LICENSE ERROR END ===")
            } finally {
                // withContext is needed because this finally block still runs on Dispatchers.IO
                // and showProgress touches views.
                withContext(Dispatchers.Main) {
                    showProgress(false)
                }
            }
        }
    }

    /**
     * Runs the same validity check as checkExistingLicense on the main thread, but reports failure
     * in a dialog and turns exception messages into friendlier text.
     */
    private fun checkLicenseStatus() {
        lifecycleScope.launch {
            try {
                showProgress(true)
                tvStatus.text = "Checking license status..."

                if(licenseService.isLicenseValid()) {
                    tvStatus.text = "License is active and valid!"
                    updateLicenseInfo()

                    // Hide license input container and show proceed button
                    findViewById<LinearLayout>(R.id.llLicenseInputContainer)?.visibility = View.GONE

                    val button = Button(this@LicenseActivity).apply {
                        text = "Lanjutkan ke Aplikasi"
                        setOnClickListener {
                            startMainActivity()
                        }
                    }

                    findViewById<LinearLayout>(R.id.llLicenseInputContainer)?.parent?.let { parent ->
                        (parent as? ViewGroup)?.addView(button)
                    }
                } else {
                    tvStatus.text = "License is not active or has expired"
                    showMessage("License is not active or has expired. Please activate a valid license.")
                    updateLicenseInfo()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking license status", e)

                // The first matching substring wins. A message like "connect timeout" gets the
                // timeout text, and a null message fails every check and falls to "Unknown error".
                val errorMessage = when {
                    e.message?.contains("Unable to resolve host") == true ->
                        "Network connection failed. Please check your internet connection."
                    e.message?.contains("timeout") == true ->
                        "Request timed out. Please try again."
                    e.message?.contains("HTTP") == true ->
                        "Server error: ${e.message}"
                    else -> "Error checking license status: ${e.message ?: "Unknown error"}"
                }

                tvStatus.text = errorMessage
                showMessage(errorMessage)
            } finally {
                showProgress(false)
            }
        }
    }

    /**
     * Builds up to three lines from stored values and skips any that are absent. If none are
     * present, a placeholder is shown instead of empty text.
     */
    fun updateLicenseInfo() {
        val licenseKey = licenseService.getStoredLicenseKey()
        val expiryDate = licenseService.getLicenseExpiryDate()
        val lastCheck = licenseService.getLastCheckTime()

        val info = StringBuilder()

        if(!licenseKey.isNullOrEmpty()) {
            // A key is shown as its first 8 and last 4 characters joined by an ellipsis.
            info.appendLine("Current License: ${licenseKey.take(8)}...${licenseKey.takeLast(4)}")
        }

        if(!expiryDate.isNullOrEmpty()) {
            info.appendLine("Expires: $expiryDate")
        }

        // lastCheck is read as epoch milliseconds; 0 or negative means never checked, so that line
        // is left out. append, not appendLine, avoids a trailing newline.
        if(lastCheck > 0) {
            val lastCheckFormatted = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(Date(lastCheck))
            info.append("Last Check: $lastCheckFormatted")
        }

        tvLicenseInfo.text = if (info.isNotEmpty()) info.toString() else "No license information available"
    }

    private fun proceedToMainActivity() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Locks the button, status check and key field together while work runs; passing false
     * re-enables them even after a successful activation.
     */
    fun showProgress(show: Boolean) {
        progressBar.visibility = if(show) View.VISIBLE else View.GONE
        btnActivateLicense.isEnabled = !show
        btnCheckStatus.isEnabled = !show
        etLicenseKey.isEnabled = !show
    }

    /**
     * onDismiss runs only when OK is pressed; closing the dialog any other way skips it.
     */
    private fun showMessage(message: String, onDismiss: (() -> Unit)? = null) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK") { _, _ ->
                onDismiss?.invoke()
            }
            .show()
    }

    /**
     * Only the status text changes. Button state is handled by the caller, as in
     * showErrorAndRetry.
     */
    fun showError(message: String) {
        tvStatus.text = message
    }

    /**
     * Creates a random UUID the first time, stores it under device_id in app_prefs, and returns
     * the stored value after that. apply writes in the background, but the value is returned from
     * memory at once. The !! cannot fail, because deviceId is set just above when it was null.
     */
    fun generateDeviceId(): String {
        val sharedPref = getSharedPreferences("app_prefs", MODE_PRIVATE)
        var deviceId = sharedPref.getString("device_id", null)

        if(deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            val editor = sharedPref.edit()
            editor.putString("device_id", deviceId)
            editor.apply()
        }

        return deviceId!!
    }

    /**
     * Finishing this activity after opening HomeActivity keeps the license screen off the back
     * stack.
     */
    private fun startHomeActivity() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    fun startMainActivity() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    /**
     * Exit calls finishAffinity, which closes every activity in the task. Cancel falls through to
     * the default back handling.
     */
    override fun onBackPressed() {
        // Ask before leaving, since a valid license is required to use the app
        AlertDialog.Builder(this)
            .setTitle("Exit Application")
            .setMessage("A valid license is required to use this application. Do you want to exit?")
            .setPositiveButton("Exit") { _, _ ->
                finishAffinity()
            }
            .setNegativeButton("Cancel") { _, _ ->
                super.onBackPressed()
            }
            .show()
    }
}
