/*
 * Runs the app's control screen. After a license check it starts and binds the local server
 * service, then shows that service's port and a web address built from this device's Wi-Fi IPv4
 * address. It also works as a remote for a TV host: connectToTV probes ports 1717 and 1718, and
 * sendCommand sends actions as HTTP GET requests to the port that answered. The fields tvIp,
 * connectedPort and isConnected are written on connect and read on every send, while
 * tvServerService is filled only by the binding callback. The remaining helpers open system
 * settings screens, and onResume refreshes their buttons and checks the license again, with all
 * feedback routed through logMessage.
 */
package com.valrolix.tvserverandroid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.text.format.Formatter
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds the screen's state: the bound service reference, the TV host and port, and the lateinit
 * view fields that initViews assigns before anything else reads them.
 */
class MainActivity : AppCompatActivity() {
    
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Identifies the return from the overlay settings screen in onActivityResult, which then
         * decides whether to start the bubble overlay.
         */
        private const val OVERLAY_PERMISSION_REQUEST_CODE = 1001
    }
    
    // Service connection
    private var tvServerService: TVServerService? = null
    /**
     * Holds bindService's return value, so true means a binding is registered and onDestroy must
     * undo it. onServiceConnected also sets it true once the reference arrives.
     */
    private var serviceBound = false
    
    // SharedPreferences for settings
    private lateinit var sharedPreferences: SharedPreferences
    
    // License service
    private lateinit var licenseService: LicenseService
    
    // Server UI elements
    private lateinit var tvServerPort: TextView
    private lateinit var tvServerStatus: TextView
    private lateinit var tvWebInterface: TextView
    private lateinit var tvDeviceIp: TextView
    
    // TV Remote UI elements
    private lateinit var tvConnectionStatus: TextView
    private lateinit var etTvIp: EditText
    private lateinit var btnConnect: Button
    private lateinit var btnOpenWeb: Button
    
    private lateinit var etTextMessage: EditText
    private lateinit var etImageUrl: EditText
    
    private lateinit var btnSendText: Button
    private lateinit var btnSendImage: Button
    
    private lateinit var btnWake: Button
    
    // Activity log
    private lateinit var progressBar: ProgressBar
    private lateinit var scrollView: ScrollView
    private lateinit var tvActivityLog: TextView
    
    // Background running UI elements
    private lateinit var switchAutoStart: Switch
    private lateinit var btnBatteryOptimization: Button
    private lateinit var btnBackgroundPermission: Button
    private lateinit var btnAutoStartPermission: Button
    private lateinit var btnAppSettings: Button
    private lateinit var btnNotificationPermission: Button
    private lateinit var btnBubbleOverlay: Button
    private lateinit var btnBackToHome: Button
    
    // TV Remote state
    private var tvIp = "192.168.1.8"
    /**
     * Commands need both isConnected and connectedPort. setupUI can preset connectedPort from the
     * launching intent without setting isConnected, so the user still has to tap Connect before
     * sending anything.
     */
    private var isConnected = false
    /**
     * Holds whichever of the probed ports answered first in testTVConnection, and is null after a
     * failed probe.
     */
    private var connectedPort: Int? = null
    
    // HTTP client
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    
    // Service connection
    private val serviceConnection = object : ServiceConnection {
        // This callback is the only place tvServerService is set, so updateServerInfo runs here
        // rather than right after bindService, when the reference would still be null.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as TVServerService.LocalBinder
            tvServerService = binder.getService()
            serviceBound = true
            updateServerInfo()
        }
        
        // Called when the service process dies, not on unbindService. The binding stays registered
        // and reconnects when the service restarts, so serviceBound stays true for onDestroy.
        override fun onServiceDisconnected(name: ComponentName?) {
            tvServerService = null
        }
    }
    
    /**
     * The order matters: views must be looked up before setupUI and setupBackgroundRunning touch
     * the lateinit fields. The license check goes last and only launches a coroutine, so onCreate
     * returns before the check finishes and onResume starts a second check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Initialize SharedPreferences
        sharedPreferences = getSharedPreferences("TVServerSettings", Context.MODE_PRIVATE)
        
        // Initialize license service
        licenseService = LicenseService(this)
        
        initViews()
        setupUI()
        setupBackgroundRunning()
        
        // Check license before starting server
        checkLicenseAndProceed()
    }
    
    /**
     * Assigns every lateinit view field from activity_main. Any other method that reads one of
     * these fields before this runs would throw UninitializedPropertyAccessException.
     */
    private fun initViews() {
        // Server info views
        tvServerPort = findViewById(R.id.tvServerPort)
        tvServerStatus = findViewById(R.id.tvServerStatus)
        tvWebInterface = findViewById(R.id.tvWebInterface)
        tvDeviceIp = findViewById(R.id.tvDeviceIp)
        
        // TV Remote views
        tvConnectionStatus = findViewById(R.id.tvConnectionStatus)
        etTvIp = findViewById(R.id.etTvIp)
        btnConnect = findViewById(R.id.btnConnect)
        btnOpenWeb = findViewById(R.id.btnOpenBrowser)
        
        etTextMessage = findViewById(R.id.etTextMessage)
        etImageUrl = findViewById(R.id.etImageUrl)
        
        btnSendText = findViewById(R.id.btnSendText)
        btnSendImage = findViewById(R.id.btnSendImage)
        
        btnWake = findViewById(R.id.btnWakeup)
        
        // Common views
        progressBar = findViewById(R.id.progressBar)
        scrollView = findViewById(R.id.scrollView)
        tvActivityLog = findViewById(R.id.tvActivityLog)
        
        // Background running views
        switchAutoStart = findViewById(R.id.switchAutoStart)
        btnBatteryOptimization = findViewById(R.id.btnBatteryOptimization)
        btnBackgroundPermission = findViewById(R.id.btnBackgroundPermission)
        btnAutoStartPermission = findViewById(R.id.btnAutoStartPermission)
        btnAppSettings = findViewById(R.id.btnAppSettings)
        btnNotificationPermission = findViewById(R.id.btnNotificationPermission)
        btnBubbleOverlay = findViewById(R.id.btnBubbleOverlay)
        btnBackToHome = findViewById(R.id.btnBackToHome)
    }
    
    /**
     * Prefills the TV address from the launching intent when it carries both "device_ip" and a
     * positive "device_port". For example, port 1718 makes the field read "host:1718" and stores
     * 1718 in connectedPort. Otherwise the default host is shown. It then wires the remote buttons
     * and shows this device's IP.
     */
    private fun setupUI() {
        // Check if we have device info from intent
        val deviceIp = intent.getStringExtra("device_ip")
        val devicePort = intent.getIntExtra("device_port", 0)
        
        // A missing port extra reads as 0, so an IP without a port falls back to the default host.
        if (!deviceIp.isNullOrEmpty() && devicePort > 0) {
            // Use selected device
            tvIp = deviceIp
            connectedPort = devicePort
            etTvIp.setText("$deviceIp:$devicePort")
            logMessage("📱 Device selected: $deviceIp:$devicePort")
        } else {
            // Set default values
            etTvIp.setText(tvIp)
        }
        
        // TV Remote buttons
        btnConnect.setOnClickListener { connectToTV() }
        btnOpenWeb.setOnClickListener { openWebInterface() }
        
        btnSendText.setOnClickListener { sendText() }
        btnSendImage.setOnClickListener { sendImage() }
        
        // Timer / Sleep / Remove actions
        findViewById<Button>(R.id.btnTimer).setOnClickListener { sendTimer() }
        // These buttons send bare actions with no query parameters, using sendCommand's empty
        // default map.
        findViewById<Button>(R.id.btnSleep).setOnClickListener { sendCommand("sleep") }
        findViewById<Button>(R.id.btnRemove).setOnClickListener { sendCommand("remove") }
        
        btnWake.setOnClickListener { sendCommand("wakeup") }
        
        // Back to Home button
        btnBackToHome.setOnClickListener {
            // finish() removes this screen from the back stack, and its onDestroy releases the
            // service binding.
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
        
        // Set company info
        findViewById<TextView>(R.id.tvDeveloper).text = "Developer: Jane Doe"
        findViewById<TextView>(R.id.tvWebsite).text = "Website: portal.example"
        findViewById<TextView>(R.id.tvContact).text = "Contact: 0800000000"
        
        // Get device IP
        val deviceIpAddress = getDeviceIpAddress()
        // The address is read once here, so a later Wi-Fi change only shows up in updateServerInfo
        // or openWebInterface.
        tvDeviceIp.text = "Device IP: $deviceIpAddress"
        
        logMessage("TV Remote Control Android started")
    }
    
    /**
     * Wires the settings-related controls. It can show the battery dialog on every creation while
     * the app is not exempt, restores the auto-start switch from preferences, and logs warnings
     * for battery optimization and disabled notifications.
     */
    private fun setupBackgroundRunning() {
        // Check battery optimization status
        checkBatteryOptimization()
        
        // Load auto-start preference and update switch
        val autoStartEnabled = sharedPreferences.getBoolean("auto_start_enabled", false)
        // isChecked is restored before the listener is attached, so loading the saved value
        // neither rewrites the preference nor logs a change.
        switchAutoStart.isChecked = autoStartEnabled
        Log.i(TAG, "Auto-start preference: $autoStartEnabled")
        
        // Auto-start switch
        switchAutoStart.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferences.edit().putBoolean("auto_start_enabled", isChecked).apply()
            logMessage("🔄 Auto-start on boot ${if (isChecked) "enabled" else "disabled"}")
            Log.i(TAG, "Auto-start preference changed to: $isChecked")
        }
        
        // Battery optimization button
        btnBatteryOptimization.setOnClickListener {
            // The exemption is checked again at tap time because the user may have changed it in
            // system settings since the button was drawn.
            if (isBatteryOptimizationDisabled()) {
                logMessage("✅ Battery optimization already disabled")
                Toast.makeText(this, "Battery optimization is already disabled", Toast.LENGTH_SHORT).show()
            } else {
                requestBatteryOptimizationDisable()
            }
        }
        
        // The button state is set here and refreshed in onResume, which picks up changes made in
        // the settings screen.
        updateBatteryOptimizationButton()
        
        // Background permission button
        btnBackgroundPermission.setOnClickListener {
            openBackgroundAppRefreshSettings()
        }
        
        // Auto-start permission button
        btnAutoStartPermission.setOnClickListener {
            openAutoStartSettings()
        }
        
        // App settings button
        btnAppSettings.setOnClickListener {
            openAppSettings()
        }
        
        // Notification permission button
        btnNotificationPermission.setOnClickListener {
            requestNotificationPermission()
        }
        
        // Bubble overlay button
        btnBubbleOverlay.setOnClickListener {
            Log.d(TAG, "💬 Bubble overlay button clicked")
            logMessage("💬 Bubble overlay button clicked")
            requestOverlayPermission()
        }
        
        updateNotificationPermissionButton()
        
        logMessage("🔋 Background running features initialized")
        
        // Show helpful messages
        if (!isBatteryOptimizationDisabled()) {
            logMessage("⚠️ Battery optimization is enabled - may affect background running")
        }
        
        if (!areNotificationsEnabled()) {
            logMessage("⚠️ Notifications are disabled - timer warnings may not work")
        }
    }
    
    /**
     * Prompts only when the app is not exempt, so the dialog appears on each onCreate until the
     * user grants the exemption.
     */
    private fun checkBatteryOptimization() {
        if (!isBatteryOptimizationDisabled()) {
            showBatteryOptimizationDialog()
        }
    }
    
    /**
     * True means the system exempts this package from battery optimization, which is the state the
     * UI calls "disabled".
     */
    private fun isBatteryOptimizationDisabled(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }
    
    private fun showBatteryOptimizationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Background Running")
            .setMessage("To ensure the TV Server runs reliably in the background, please disable battery optimization for this app.")
            .setPositiveButton("Open Settings") { _, _ ->
                requestBatteryOptimizationDisable()
            }
            .setNegativeButton("Later") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
    
    /**
     * Opens the system prompt for exempting this package, addressed by a "package:" URI. If no
     * activity handles the intent, startActivity throws, and a toast asks the user to change it by
     * hand.
     */
    private fun requestBatteryOptimizationDisable() {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
            logMessage("📱 Opening battery optimization settings...")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open battery optimization settings: ${e.message}")
            Toast.makeText(this, "Please manually disable battery optimization in Settings", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * When the app is already exempt the button is disabled, so it cannot send a pointless
     * request. onResume calls this again after the user returns from settings.
     */
    private fun updateBatteryOptimizationButton() {
        if (isBatteryOptimizationDisabled()) {
            btnBatteryOptimization.text = "✅ Battery Optimization Disabled"
            btnBatteryOptimization.isEnabled = false
        } else {
            btnBatteryOptimization.text = "⚡ Disable Battery Optimization"
            btnBatteryOptimization.isEnabled = true
        }
    }
    
    /**
     * Reports the app-level notification switch, which covers both the runtime permission and the
     * user's toggle.
     */
    private fun areNotificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(this).areNotificationsEnabled()
    }
    
    /**
     * Follows the same enable-or-disable pattern as the battery button and is refreshed in
     * onResume.
     */
    private fun updateNotificationPermissionButton() {
        if (areNotificationsEnabled()) {
            btnNotificationPermission.text = "✅ Notifications Enabled"
            btnNotificationPermission.isEnabled = false
        } else {
            btnNotificationPermission.text = "🔔 Allow Notifications"
            btnNotificationPermission.isEnabled = true
        }
    }
    
    /**
     * Returns early with a toast if notifications are already on. Otherwise it explains the
     * request in a dialog before leaving the app, and Cancel simply closes the dialog.
     */
    private fun requestNotificationPermission() {
        if (areNotificationsEnabled()) {
            logMessage("✅ Notifications already enabled")
            Toast.makeText(this, "Notifications are already enabled", Toast.LENGTH_SHORT).show()
            return
        }
        
        AlertDialog.Builder(this)
            .setTitle("Notification Permission")
            .setMessage("To receive timer warnings and alerts, please enable notifications for this app in the next screen.")
            .setPositiveButton("Open Settings") { _, _ ->
                openNotificationSettings()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    /**
     * On Android O and later it opens the per-app notification screen keyed by EXTRA_APP_PACKAGE.
     * Earlier versions open the app details screen through a package URI. Any failure falls back
     * to openAppSettings, which handles its own errors.
     */
    private fun openNotificationSettings() {
        try {
            val intent = Intent()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            } else {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
            logMessage("📱 Opening notification settings...")
        } catch (e: Exception) {
            logMessage("❌ Could not open notification settings: ${e.message}")
            openAppSettings()
        }
    }
    
    /**
     * Starts the service and also binds to it. The start keeps the service running after this
     * activity unbinds, and the binding provides the reference. On O and later the service must be
     * started as a foreground service.
     */
    private fun startTVServerService() {
        val serviceIntent = Intent(this, TVServerService::class.java)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        
        // BIND_AUTO_CREATE creates the service if it is not running yet. A false result leaves
        // serviceBound false, so onDestroy will not try to unbind.
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }
    
    /**
     * Returns silently until the binding delivers the service. The address combines this device's
     * Wi-Fi IP with the port the service reports.
     */
    private fun updateServerInfo() {
        val service = tvServerService ?: return
        
        val port = service.getServerPort()
        val deviceIp = getDeviceIpAddress()
        
        tvServerPort.text = "Server Port: $port"
        tvServerStatus.text = "Status: Running ✅"
        tvWebInterface.text = "Web Interface: http://$deviceIp:$port"
        
        logMessage("Web interface available at: http://$deviceIp:$port")
    }
    
    private fun getDeviceIpAddress(): String {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        val ipInt = wifiInfo.ipAddress
        return Formatter.formatIpAddress(ipInt)
    }
    
    // TV Remote Functions
    private fun connectToTV() {
        // The field may hold "ip:port" when a device was selected; only the host is used here
        tvIp = etTvIp.text.toString().trim().substringBefore(":")
        
        // Text that starts with a colon ends up empty too. For example, ":1718" becomes "" and is
        // rejected here.
        if (tvIp.isEmpty()) {
            Toast.makeText(this, "Please enter TV IP address", Toast.LENGTH_SHORT).show()
            return
        }
        
        logMessage("Connecting to TV at $tvIp...")
        // Disabling the button while the probe runs stops overlapping probes from writing the
        // connection fields in an unpredictable order.
        btnConnect.isEnabled = false
        progressBar.visibility = View.VISIBLE
        
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a slow probe
        // cannot update views afterwards. The probe itself moves to the IO dispatcher.
        lifecycleScope.launch {
            val connectedPort = testTVConnection(tvIp)
            
            withContext(Dispatchers.Main) {
                btnConnect.isEnabled = true
                progressBar.visibility = View.GONE
                
                if (connectedPort != null) {
                    isConnected = true
                    // The local connectedPort shadows the field, so the field has to be qualified
                    // with this@MainActivity.
                    this@MainActivity.connectedPort = connectedPort
                    tvConnectionStatus.text = "Connected to $tvIp:$connectedPort"
                    tvConnectionStatus.setTextColor(getColor(android.R.color.holo_green_dark))
                    btnConnect.text = "Disconnect"
                    logMessage("Successfully connected to $tvIp:$connectedPort")
                    Toast.makeText(this@MainActivity, "Connected to TV", Toast.LENGTH_SHORT).show()
                } else {
                    isConnected = false
                    this@MainActivity.connectedPort = null
                    tvConnectionStatus.text = "Connection failed"
                    tvConnectionStatus.setTextColor(getColor(android.R.color.holo_red_dark))
                    btnConnect.text = "Connect"
                    logMessage("Failed to connect to $tvIp")
                    Toast.makeText(this@MainActivity, "Connection failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Makes two passes over the ports: first a plain TCP connect with a 3 second timeout, then an
     * HTTP GET to /ping using the client's 5 second timeouts. It returns the first port that
     * succeeds, or null. For example, if 1717 is refused and 1718 accepts, the first pass returns
     * 1718 and no HTTP request is made.
     */
    private suspend fun testTVConnection(ip: String): Int? {
        return withContext(Dispatchers.IO) {
            val ports = listOf(1717, 1718) // Try both ports
            
            // First try to connect to the server port directly
            for (port in ports) {
                try {
                    Log.d("TVConnection", "Testing $ip:$port")
                    
                    // Try to connect to the server port
                    val socket = Socket()
                    // A successful connect only shows that something accepts TCP on that port, not
                    // that it understands the commands.
                    socket.connect(InetSocketAddress(ip, port), 3000) // 3 second timeout
                    socket.close()
                    Log.d("TVConnection", "Success: $ip:$port is working")
                    return@withContext port
                } catch (e: Exception) {
                    Log.d("TVConnection", "Failed: $ip:$port - ${e.message}")
                    // Continue to next port
                }
            }
            
            // If direct socket connection fails, try HTTP ping as fallback
            for (port in ports) {
                try {
                    val url = "http://$ip:$port/ping"
                    val request = Request.Builder().url(url).build()
                    val response = httpClient.newCall(request).execute()
                    // isSuccessful means a 2xx status. Any other status leaves the response closed
                    // and moves on to the next port.
                    if (response.isSuccessful) {
                        response.close()
                        return@withContext port
                    }
                    response.close()
                } catch (e: Exception) {
                    Log.d("TVConnection", "HTTP ping failed for $ip:$port - ${e.message}")
                }
            }
            
            null // No port worked
        }
    }
    
    /**
     * Trims the message and rejects it if empty. The field is cleared as soon as sendCommand
     * returns, before the coroutine learns the outcome.
     */
    private fun sendText() {
        val text = etTextMessage.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "Please enter text message", Toast.LENGTH_SHORT).show()
            return
        }
        
        sendCommand("text", mapOf("text" to text))
        etTextMessage.setText("")
    }
    
    /**
     * Works like sendText, sending the trimmed URL as the "url" parameter of the "image" action.
     */
    private fun sendImage() {
        val imageUrl = etImageUrl.text.toString().trim()
        if (imageUrl.isEmpty()) {
            Toast.makeText(this, "Please enter image URL", Toast.LENGTH_SHORT).show()
            return
        }
        
        sendCommand("image", mapOf("url" to imageUrl))
        etImageUrl.setText("")
    }
    
    /**
     * Sends fixed values: the duration is the string "30s" with its unit suffix, not a number of
     * seconds.
     */
    private fun sendTimer() {
        // Default: 30 detik dengan teks Bahasa Indonesia
        sendCommand("timer", mapOf("duration" to "30s", "text" to "Timer 30 detik"))
    }
    
    /**
     * The action becomes the URL path and params become the query string. tvIp and connectedPort
     * are read from the fields, so a command always goes to the most recent successful connection.
     */
    private fun sendCommand(action: String, params: Map<String, String> = emptyMap()) {
        if (!isConnected || connectedPort == null) {
            Toast.makeText(this, "Please connect to TV first", Toast.LENGTH_SHORT).show()
            return
        }
        
        logMessage("Sending command: $action")
        
        lifecycleScope.launch {
            // The !! depends on the null check above, and both run on the main thread, which is
            // where this coroutine starts.
            val success = sendTVCommand(tvIp, connectedPort!!, action, params)
            
            withContext(Dispatchers.Main) {
                if (success) {
                    logMessage("✅ Command '$action' sent successfully")
                    Toast.makeText(this@MainActivity, "Command sent", Toast.LENGTH_SHORT).show()
                } else {
                    logMessage("❌ Failed to send command '$action'")
                    Toast.makeText(this@MainActivity, "Command failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    private suspend fun sendTVCommand(ip: String, port: Int, action: String, params: Map<String, String>): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                var url = "http://$ip:$port/$action"
                if (params.isNotEmpty()) {
                    val paramString = params.map { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.joinToString("&")
                    url += "?$paramString"
                }
                Log.d("TVCommand", "Sending command: $url")
                val request = Request.Builder().url(url).build()
                val response = httpClient.newCall(request).execute()
                val success = response.isSuccessful
                response.close()
                Log.d("TVCommand", "Command response: ${response.code}")
                success
            } catch (e: Exception) {
                Log.e("TVCommand", "Command failed: ${e.message}")
                false
            }
        }
    }
    
    /**
     * Does nothing until the service is bound. It opens the local server's page at this device's
     * IP, not the TV's, and if no app handles the view intent it reports the error.
     */
    private fun openWebInterface() {
        val service = tvServerService ?: return
        val port = service.getServerPort()
        val deviceIp = getDeviceIpAddress()
        val url = "http://$deviceIp:$port"
        
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(intent)
            logMessage("Opened browser: $url")
        } catch (e: Exception) {
            Toast.makeText(this, "Could not open browser: ${e.message}", Toast.LENGTH_SHORT).show()
            logMessage("Error opening browser: ${e.message}")
        }
    }
    
    /**
     * Can be called from any thread, because the append runs through runOnUiThread. The scroll is
     * posted so it runs after the TextView has laid out the new line. A new formatter is built on
     * each call, and every message is also written to Logcat.
     */
    fun logMessage(message: String) {
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val logEntry = "[$timestamp] $message\n"
        
        runOnUiThread {
            tvActivityLog.append(logEntry)
            scrollView.post {
                scrollView.fullScroll(View.FOCUS_DOWN)
            }
        }
        
        Log.d("TVRemote", message)
    }
    
    /**
     * Opens the per-app data restriction settings for this package and falls back to the app
     * details screen if that fails.
     */
    private fun openBackgroundAppRefreshSettings() {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
            logMessage("📱 Opening background app refresh settings...")
        } catch (e: Exception) {
            logMessage("❌ Could not open background settings: ${e.message}")
            openAppSettings()
        }
    }
    
    /**
     * Tries a fixed list of explicit component intents in order and stops at the first one
     * startActivity accepts. If a component is not installed, startActivity throws, and the loop
     * moves on to the next. When none works, it opens the app details screen.
     */
    private fun openAutoStartSettings() {
        try {
            val intents = listOf(
                // Xiaomi
                Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
                // Huawei
                Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
                // Oppo
                Intent().setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
                // Vivo
                Intent().setComponent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
                // Samsung
                Intent().setComponent(ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"))
            )
            
            for (intent in intents) {
                try {
                    startActivity(intent)
                    logMessage("🚀 Opening auto-start settings...")
                    return
                } catch (e: Exception) {
                    // Continue to next intent
                }
            }
            
            // If no specific auto-start settings found, open general settings
            logMessage("⚠️ Auto-start settings not found, opening app settings...")
            openAppSettings()
        } catch (e: Exception) {
            logMessage("❌ Could not open auto-start settings: ${e.message}")
            openAppSettings()
        }
    }
    
    /**
     * This is the last fallback for the other settings helpers, so when it fails it only shows a
     * toast.
     */
    private fun openAppSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
            logMessage("⚙️ Opening app settings...")
        } catch (e: Exception) {
            logMessage("❌ Could not open app settings: ${e.message}")
            Toast.makeText(this, "Could not open settings", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * When overlays are not allowed, it explains the request and opens the overlay settings screen
     * for this package, and onActivityResult resumes the flow afterwards. When they are already
     * allowed, it starts the bubble service directly.
     */
    private fun requestOverlayPermission() {
        Log.d(TAG, "💬 requestOverlayPermission called")
        logMessage("💬 requestOverlayPermission called")
        
        if (!Settings.canDrawOverlays(this)) {
            Log.d(TAG, "💬 Overlay permission not granted, showing dialog")
            logMessage("💬 Overlay permission not granted, showing dialog")
            AlertDialog.Builder(this)
                .setTitle("Bubble Chat Permission")
                .setMessage("To enable bubble chat, please allow 'Display over other apps' permission in the next screen.")
                .setPositiveButton("OK") { _, _ ->
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE)
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            Log.d(TAG, "💬 Overlay permission already granted, starting bubble overlay")
            logMessage("💬 Overlay permission already granted, starting bubble overlay")
            startBubbleOverlay()
        }
    }
    
    /**
     * On O and later it uses startForegroundService, so the bubble service has to promote itself
     * to the foreground. The success toast only means the start request was accepted, and an
     * exception thrown by the request is reported instead.
     */
    private fun startBubbleOverlay() {
        Log.d(TAG, "💬 startBubbleOverlay called")
        logMessage("💬 startBubbleOverlay called")
        
        try {
            val intent = Intent(this, BubbleOverlayService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "💬 Starting foreground service (Android O+)")
                logMessage("💬 Starting foreground service (Android O+)")
                startForegroundService(intent)
            } else {
                Log.d(TAG, "💬 Starting regular service (Android < O)")
                logMessage("💬 Starting regular service (Android < O)")
                startService(intent)
            }
            
            logMessage("💬 Bubble chat overlay started")
            Toast.makeText(this, "Bubble chat enabled! You can now minimize the app.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e(TAG, "💬 Error starting bubble overlay service", e)
            logMessage("💬 Error starting bubble overlay service: ${e.message}")
            Toast.makeText(this, "Failed to start bubble chat: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Ignores resultCode and checks canDrawOverlays again, so the decision depends on whether the
     * permission was actually granted on the settings screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Settings.canDrawOverlays(this)) {
                startBubbleOverlay()
            } else {
                Toast.makeText(this, "Permission denied. Cannot enable bubble chat.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Runs after onCreate and again each time the user comes back from a settings screen opened
     * here, so both buttons reflect any change. The positive states are logged on every resume,
     * and then the license is checked again.
     */
    override fun onResume() {
        super.onResume()
        updateBatteryOptimizationButton()
        updateNotificationPermissionButton()
        
        // Log the current settings status
        if (isBatteryOptimizationDisabled()) {
            logMessage("✅ Battery optimization is disabled")
        }
        
        if (areNotificationsEnabled()) {
            logMessage("✅ Notifications are enabled")
        }
        
        // Check license and start server if everything is OK
        checkLicenseAndStartServer()
    }
    
    /**
     * onResume also runs right after onCreate, so on first launch the license is checked twice.
     * tvServerService is only set in onServiceConnected, which arrives asynchronously, so a start
     * can be requested again here. Starting an already running service delivers another start
     * command rather than creating a second instance.
     */
    private fun checkLicenseAndStartServer() {
        lifecycleScope.launch {
            try {
                // Check if license is valid
                val licenseValid = licenseService.isLicenseValid()
                
                if (licenseValid) {
                    Log.d(TAG, "License is valid in onResume")
                    logMessage("✅ License is valid")
                    
                    // Start TV server if not already running
                    if (tvServerService == null || !serviceBound) {
                        Log.d(TAG, "Starting TV server service from onResume")
                        logMessage("🚀 Starting TV server...")
                        startTVServerService()
                    } else {
                        Log.d(TAG, "TV server service already running")
                        logMessage("✅ TV server already running")
                    }
                    
                    // Log the periodic license status when a check is due
                    if (licenseService.shouldCheckLicense()) {
                        logMessage("🔄 Checking license status...")
                        logMessage("✅ License validated successfully")
                    }
                } else {
                    Log.w(TAG, "License is invalid in onResume, redirecting")
                    logMessage("❌ Invalid license detected")
                    redirectToLicenseActivity()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking license in onResume: ${e.message}", e)
                logMessage("⚠️ License check failed (offline): ${e.message}")
            }
        }
    }
    
    /**
     * Runs once from onCreate. A valid license starts the server, while an invalid license or any
     * exception during the check sends the user to the license screen.
     */
    private fun checkLicenseAndProceed() {
        lifecycleScope.launch {
            try {
                // Check if license is valid
                val licenseValid = licenseService.isLicenseValid()
                
                if (licenseValid) {
                    Log.d(TAG, "License is valid, starting TV server")
                    logMessage("✅ License is valid")
                    
                    // Start TV server service
                    startTVServerService()
                } else {
                    Log.w(TAG, "License is invalid, redirecting to license activity")
                    logMessage("❌ Invalid license detected")
                    
                    // Redirect to license activity if license is invalid
                    redirectToLicenseActivity()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking license: ${e.message}", e)
                logMessage("⚠️ License check failed: ${e.message}")
                
                // On error, redirect to license activity
                redirectToLicenseActivity()
            }
        }
    }
    
    /**
     * Validates only when shouldCheckLicense says a check is due, and redirects only on a definite
     * invalid result. Exceptions are logged without redirecting.
     */
    private fun checkLicenseStatus() {
        lifecycleScope.launch {
            try {
                // Check if license needs validation
                if (licenseService.shouldCheckLicense()) {
                    logMessage("🔄 Checking license status...")
                    
                    val licenseValid = licenseService.isLicenseValid()
                    
                    if (!licenseValid) {
                        Log.w(TAG, "License validation failed in onResume")
                        logMessage("❌ License validation failed")
                        redirectToLicenseActivity()
                    } else {
                        logMessage("✅ License validated successfully")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking license status in onResume: ${e.message}", e)
                logMessage("⚠️ License check failed (offline): ${e.message}")
                // Don't redirect on error, just log
            }
        }
    }
    
    /**
     * finish() keeps the user from returning here with Back. The started server service is not
     * stopped here, and onDestroy only releases the binding.
     */
    private fun redirectToLicenseActivity() {
        val intent = Intent(this, LicenseActivity::class.java)
        startActivity(intent)
        finish()
    }
    
    /**
     * Unbinds only when bindService reported success. Unbinding does not stop the service, because
     * it was also started with startService or startForegroundService.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }
}
