/*
 * Shows the stored rental devices (HTTP-controlled TV servers) in a two-column grid and lets the
 * user add, edit, reorder and delete them, send display commands, and run a per-device timer.
 * DatabaseHelper holds the data. Each change is written on the IO dispatcher, and then the adapter
 * or a helper block is updated on the main thread. A one-second loop started in onCreate rereads
 * every device, sends each inactive one an idle text once, and rebinds the grid. After timer
 * changes, checkAndManageBackgroundService starts TimerBackgroundService while any timer is active
 * and stops it otherwise, and timerBackgroundServiceRunning records what this instance has done.
 */
package com.valrolix.tvserverandroid

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HomeActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any view setup or coroutine, and every database call in this
     * class goes through it. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var databaseHelper: DatabaseHelper
    lateinit var deviceAdapter: DeviceAdapter
    /**
     * Must exist before the adapter can start a drag, because the adapter's drag callback calls
     * startDrag on it.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper
    private lateinit var recyclerView: RecyclerView
    lateinit var templateManager: TemplateManager
    /**
     * Holds the monitoring loop so onDestroy can cancel it. It stays null until
     * startTimerMonitoring runs.
     */
    private var timerUpdateJob: Job? = null
    /**
     * Tracks only the starts and stops made by this activity instance. A new instance begins at
     * false even if the service is already running.
     */
    private var timerBackgroundServiceRunning = false
    /**
     * Keys are "ip:port", not device ids, so two stored devices with the same address and port
     * share one entry and get one idle text between them.
     */
    private val devicesWithIdleText = mutableSetOf<String>() // Track devices with idle text sent

    companion object {
        // Matched in onRequestPermissionsResult to pick out the answer to the notification
        // request.
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
    }

    /**
     * Order matters here: databaseHelper and templateManager must be set before the adapter and
     * the monitoring loop use them, and setupRecyclerView must run before loadDevices because
     * loadDevices writes into deviceAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        
        supportActionBar?.title = "Aplikasi Rental PS"
        
        // Request notification permissions for Android 13+
        requestNotificationPermissions()
        
        databaseHelper = DatabaseHelper.getInstance(this)
        templateManager = TemplateManager(this)
        
        // Initialize views immediately
        initViews()
        setupRecyclerView()
        loadDevices()
        
        // Start timer update monitoring
        startTimerMonitoring()
        
        // Check and manage background service based on active timers
        checkAndManageBackgroundService()
    }
    
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Below that nothing is asked,
     * and when it is already granted the dialog is skipped.
     */
    private fun requestNotificationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                )
            }
        }
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as Android returns when the request is interrupted, is
            // treated the same as a denial and shows the long warning toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Izin notifikasi diberikan", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Izin notifikasi diperlukan untuk peringatan timer", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The floating button is the only entry to the add dialog. The RecyclerView reference is kept
     * for setupRecyclerView.
     */
    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerViewDevices)
        findViewById<FloatingActionButton>(R.id.fabAddDevice).setOnClickListener {
            showAddDeviceDialog()
        }
    }

    /**
     * The helper's lambdas refer to deviceAdapter, which is assigned a few lines later. This is
     * safe to construct because the lambdas only run once a drag happens.
     */
    private fun setupRecyclerView() {
        // Setup ItemTouchHelper for drag and drop using external class
        itemTouchHelper = ItemTouchHelper(DeviceItemTouchHelper({ from, to ->
            deviceAdapter.moveItem(from, to)
        }, { deviceAdapter.onMoveFinished() }))

        // The ten callbacks are positional, so their order here decides which action each adapter
        // event triggers. Swapping two lambdas silently rewires the cards.
        deviceAdapter = DeviceAdapter(
            mutableListOf(),
            { device -> showDeviceOptions(device) },
            { device -> showEditDeviceDialog(device) },
            { devices -> updateDevicesOrder(devices) },
            { viewHolder -> itemTouchHelper.startDrag(viewHolder) },
            { device -> showTimerSetupDialog(device) },
            { device -> toggleDeviceTimer(device) },
            { device -> toggleTimerDirection(device) },
            { device -> pauseResumeDeviceTimer(device) },
            { device -> resetDeviceTimer(device) }
        )

        // Two columns, and the drag helper below works on this grid.
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = deviceAdapter

        // Attach ItemTouchHelper to RecyclerView
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Only reads the stored rows and hands them to the adapter. No network check is made, so
     * online flags are whatever was last saved.
     */
    fun loadDevices() {
        lifecycleScope.launch(Dispatchers.IO) {
            val devices = databaseHelper.getAllDevices()
            withContext(Dispatchers.Main) {
                deviceAdapter.updateDevices(devices)
            }
        }
    }

    /**
     * Pings every device one after another and stores each result. It then rereads the whole list
     * so the UI receives the saved values. With many offline devices this can take a long time,
     * since each one may try up to three ports.
     */
    private fun refreshDevices() {
        lifecycleScope.launch(Dispatchers.IO) {
            databaseHelper.getAllDevices().forEach { device ->
                val isOnline = checkDeviceStatus(device.ipAddress, device.port)
                databaseHelper.updateDeviceStatus(device.id, isOnline)
            }
            val devices = databaseHelper.getAllDevices()
            withContext(Dispatchers.Main) {
                applyRefreshedDevices(devices)
            }
        }
    }

    /**
     * The given port is tried first, then 1717 and 1718, and the first successful /ping returns
     * true. A dead host can take several seconds per port because of the 3-second connect and read
     * timeouts.
     */
    private suspend fun checkDeviceStatus(ipAddress: String, port: Int): Boolean {
        // The outer catch covers failures outside the per-port loop, such as building the client.
        // Either catch path reports the device as offline.
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()

            // Try the device's own port, then both port 1717 and 1718 for TV servers
            val portsToCheck = listOf(port, 1717, 1718).distinct()

            for (testPort in portsToCheck) {
                try {
                    val request = Request.Builder()
                        .url("http://$ipAddress:$testPort/ping")
                        .build()

                    // use closes the response on every path. Because use is inline, the return
                    // inside it exits checkDeviceStatus itself, so the remaining ports are
                    // skipped.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            Log.d("HomeActivity", "Device $ipAddress:$testPort is online")
                            return true
                        }
                    }
                } catch (e: Exception) {
                    Log.d("HomeActivity", "Failed to ping $ipAddress:$testPort - ${e.message}")
                }
            }

            Log.d("HomeActivity", "Device $ipAddress is offline on all TV ports")
            false
        } catch (e: Exception) {
            Log.d("HomeActivity", "Device $ipAddress is offline: ${e.message}")
            false
        }
    }

    private fun scanNetwork() {
        Toast.makeText(this, "Scanning network...", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch(Dispatchers.IO) {
            val baseRange = getSharedPreferences("TVServerSettings", MODE_PRIVATE)
                .getString("scan_network_prefix", "192.168.1.") ?: "192.168.1."
            val foundDevices = mutableListOf<Device>()
            for (i in 1..254) {
                val ip = "$baseRange$i"
                // Passing 1717 means each host is tried on 1717 and then on 1718 through
                // checkDeviceStatus.
                if (checkDeviceStatus(ip, 1717)) {
                    // Found devices are recorded with port 1717 and marked online, whichever of
                    // 1717 or 1718 answered. Nothing is inserted here, and the list is only passed
                    // on.
                    foundDevices.add(Device(0, "TV $ip", ip, 1717, true, System.currentTimeMillis()))
                }
            }
            withContext(Dispatchers.Main) {
                // Runs on the main thread once the whole range has been probed, with the list
                // possibly empty.
                ScanNetworkResultBlock(foundDevices, this@HomeActivity)()
            }
        }
    }

    /**
     * The port field starts at 1717. Only name and IP are required, and an invalid port silently
     * becomes 1717.
     */
    private fun showAddDeviceDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_device, null)
        val etName = dialogView.findViewById<android.widget.EditText>(R.id.etDeviceName)
        val etIp = dialogView.findViewById<android.widget.EditText>(R.id.etDeviceIp)
        val etPort = dialogView.findViewById<android.widget.EditText>(R.id.etDevicePort)
        etPort.setText("1717")
        AlertDialog.Builder(this)
            .setTitle("Add New Device")
            .setView(dialogView)
            .setPositiveButton("Add") { _, _ ->
                val name = etName.text.toString().trim()
                val ip = etIp.text.toString().trim()
                // toIntOrNull returns null for blank or non-numeric text such as "abc", so the
                // default 1717 is used.
                val port = etPort.text.toString().toIntOrNull() ?: 1717
                if (name.isNotEmpty() && ip.isNotEmpty()) {
                    addDevice(name, ip, port)
                } else {
                    Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The device is pinged before it is inserted, so its first stored online flag reflects this
     * check. The id returned by insertDevice goes to showAddDeviceResult on the main thread.
     */
    private fun addDevice(name: String, ip: String, port: Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            val isOnline = checkDeviceStatus(ip, port)
            val device = Device(0, name, ip, port, isOnline, System.currentTimeMillis())
            val id = databaseHelper.insertDevice(device)
            withContext(Dispatchers.Main) {
                showAddDeviceResult(id)
            }
        }
    }

    /**
     * Reuses the add-device layout, filled with the current values.
     */
    private fun showEditDeviceDialog(device: Device) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_device, null)
        val etName = dialogView.findViewById<android.widget.EditText>(R.id.etDeviceName)
        val etIp = dialogView.findViewById<android.widget.EditText>(R.id.etDeviceIp)
        val etPort = dialogView.findViewById<android.widget.EditText>(R.id.etDevicePort)
        etName.setText(device.name)
        etIp.setText(device.ipAddress)
        etPort.setText(device.port.toString())
        AlertDialog.Builder(this)
            .setTitle("Edit Device")
            .setView(dialogView)
            .setPositiveButton("Update") { _, _ ->
                val name = etName.text.toString().trim()
                val ip = etIp.text.toString().trim()
                val port = etPort.text.toString().toIntOrNull() ?: 1717
                if (name.isNotEmpty() && ip.isNotEmpty()) {
                    // copy keeps the id and every field not edited here, including the timer
                    // fields, so updating a device does not stop its timer.
                    updateDevice(device.copy(name = name, ipAddress = ip, port = port))
                } else {
                    Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun updateDevice(device: Device) {
        lifecycleScope.launch(Dispatchers.IO) {
            val success = databaseHelper.updateDevice(device)
            withContext(Dispatchers.Main) {
                updateDeviceResult(success)
            }
        }
    }

    /**
     * Deletion happens only after confirmation, and deleteDeviceAndReport runs on the IO
     * dispatcher.
     */
    private fun deleteDevice(device: Device) {
        AlertDialog.Builder(this)
            .setTitle("Delete Device")
            .setMessage("Are you sure you want to delete ${device.name}?")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    deleteDeviceAndReport(device)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Called by the adapter with its reordered list. The write is not awaited and nothing is
     * reported back.
     */
    private fun updateDevicesOrder(devices: List<Device>) {
        lifecycleScope.launch(Dispatchers.IO) {
            databaseHelper.updateDevicesOrder(devices)
        }
    }

    /**
     * The array index selects the action in the when below. Adding or reordering an option means
     * changing both places together.
     */
    private fun showDeviceOptions(device: Device) {
        val options = arrayOf("Send Image", "Send Text", "Sleep", "Remove", "Set Timer", "Rental Name", "Delete Device")
        AlertDialog.Builder(this)
            .setTitle("Device Options - ${device.name}")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showImageDialog(device)
                    1 -> showTextDialog(device)
                    2 -> sendCommandToDevice(device, "/sleep")
                    3 -> sendCommandToDevice(device, "/remove")
                    4 -> showTimerSetupDialog(device)
                    5 -> showRentalNameDialog(device)
                    6 -> deleteDevice(device)
                }
            }
            .show()
    }

    private fun showImageDialog(device: Device) {
        val input = EditText(this)
        input.hint = "Enter image URL"
        
        AlertDialog.Builder(this)
            .setTitle("Send Image to ${device.name}")
            .setView(input)
            .setPositiveButton("Send") { _, _ ->
                val imageUrl = input.text.toString().trim()
                if (imageUrl.isNotEmpty()) {
                    // The URL is form-encoded into a GET query. For example, "a b&c" becomes
                    // "a+b%26c", so its own separators cannot break the query.
                    sendCommandToDevice(device, "/image?url=${java.net.URLEncoder.encode(imageUrl, "UTF-8")}")
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showTextDialog(device: Device) {
        val input = EditText(this)
        input.hint = "Enter text to display"
        
        AlertDialog.Builder(this)
            .setTitle("Send Text to ${device.name}")
            .setView(input)
            .setPositiveButton("Send") { _, _ ->
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) {
                    // Sends the text as a GET query on /text. sendPauseTextToDevice posts JSON to
                    // the same path instead.
                    sendCommandToDevice(device, "/text?text=${java.net.URLEncoder.encode(text, "UTF-8")}")
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Opens prefilled with the stored duration and mode. The device is only updated when the
     * dialog is confirmed with a positive total.
     */
    private fun showTimerSetupDialog(device: Device) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_timer_setup, null)
        val etHours = dialogView.findViewById<EditText>(R.id.etTimerHours)
        val etMinutes = dialogView.findViewById<EditText>(R.id.etTimerMinutes)
        val switchCountdown = dialogView.findViewById<Switch>(R.id.switchCountdown)
        
        // Set current values if timer exists
        if (device.timerDurationMinutes > 0) {
            // For example, 90 minutes split into 1 hour and 30 minutes, and a zero part is left
            // blank so the field's hint shows.
            val totalMinutes = device.timerDurationMinutes
            val hours = totalMinutes / 60
            val minutes = totalMinutes % 60
            
            if (hours > 0) etHours.setText(hours.toString())
            if (minutes > 0) etMinutes.setText(minutes.toString())
        }
        // Reflects the stored mode even when no duration is saved yet.
        switchCountdown.isChecked = device.timerIsCountdown
        
        AlertDialog.Builder(this)
            .setTitle("Setup Timer for ${device.name}")
            .setView(dialogView)
            .setPositiveButton("Start Timer") { _, _ ->
                val hours = etHours.text.toString().toIntOrNull() ?: 0
                val minutes = etMinutes.text.toString().toIntOrNull() ?: 0
                val isCountdown = switchCountdown.isChecked
                
                val totalMinutes = hours * 60 + minutes
                if (totalMinutes > 0) {
                    startDeviceTimer(device, totalMinutes, isCountdown)
                } else {
                    Toast.makeText(this, "Masukkan waktu yang valid (jam atau menit)", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * currentTime is taken once, outside the coroutine, so the database row and
     * StartDeviceTimerBlock get the same start instant.
     */
    private fun startDeviceTimer(device: Device, durationMinutes: Int, isCountdown: Boolean) {
        val currentTime = System.currentTimeMillis()
        lifecycleScope.launch(Dispatchers.IO) {
            databaseHelper.updateDeviceTimer(
                deviceId = device.id,
                durationMinutes = durationMinutes,
                startTime = currentTime,
                isActive = true,
                isCountdown = isCountdown
            )
            // Runs only after updateDeviceTimer returns. checkAndManageBackgroundService therefore
            // reads a row that already has the timer active and starts the service.
            withContext(Dispatchers.Main) {
                StartDeviceTimerBlock(this@HomeActivity, device, durationMinutes, currentTime, isCountdown)()
                // Start background service if needed, once the timer is stored
                checkAndManageBackgroundService()
            }
        }
        
        // Send /remove command to unlock the device
        sendCommandToDevice(device, "/remove")
        
        // The unlock command above runs in its own coroutine, so it is not ordered against the
        // database write. For the toast, 90 minutes shows "1j 30m", 60 shows "1j 0m" and 45 shows
        // "45m".
        val timeText = if (durationMinutes >= 60) {
            val hours = durationMinutes / 60
            val mins = durationMinutes % 60
            "${hours}j ${mins}m"
        } else {
            "${durationMinutes}m"
        }
        
        Toast.makeText(this, "Timer ${timeText} dimulai untuk ${device.name}", Toast.LENGTH_SHORT).show()
    }

    /**
     * An active timer is stopped after confirmation. An inactive one restarts with its stored
     * duration and mode, and the setup dialog opens only when no duration is stored.
     */
    private fun toggleDeviceTimer(device: Device) {
        if (device.timerIsActive) {
            AlertDialog.Builder(this)
                .setTitle("Stop Timer")
                .setMessage("Apakah Anda yakin ingin menghentikan timer untuk ${device.name}?")
                .setPositiveButton("Ya") { _, _ ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Clears duration, start time, active flag and mode, so a later toggle on
                        // this device opens the setup dialog.
                        databaseHelper.updateDeviceTimer(
                            deviceId = device.id,
                            durationMinutes = 0,
                            startTime = 0,
                            isActive = false,
                            isCountdown = false
                        )
                        // The "stop" template is used when present, otherwise "Timer Dihentikan".
                        // The send runs in its own coroutine and is not awaited.
                        sendPauseTextToDevice(device, templateManager.getTemplateContent("stop") ?: "Timer Dihentikan")
                        withContext(Dispatchers.Main) {
                            ToggleDeviceTimerBlock(this@HomeActivity, device)()
                            // Send idle asset command when timer stops
                            android.os.Handler().postDelayed({
                                sendIdleTextCommand(device)
                            }, 1000)
                        }
                    }
                }
                .setNegativeButton("Tidak", null)
                .show()
        } else {
            // Start new timer if duration is set
            if (device.timerDurationMinutes > 0) {
                // Reuses the captured device's stored values, so no dialog is shown.
                startDeviceTimer(device, device.timerDurationMinutes, device.timerIsCountdown)
            } else {
                showTimerSetupDialog(device)
            }
        }
    }

    // Mengubah arah timer dari countdown ke hitung maju
    private fun toggleTimerDirection(device: Device) {
        if (device.timerDurationMinutes > 0) {
            val newCountdownMode = !device.timerIsCountdown
            
            lifecycleScope.launch(Dispatchers.IO) {
                databaseHelper.updateDeviceTimer(
                    deviceId = device.id,
                    durationMinutes = device.timerDurationMinutes,
                    startTime = device.timerStartTime,
                    isActive = device.timerIsActive,
                    isCountdown = newCountdownMode
                )
                withContext(Dispatchers.Main) {
                    toggleTimerDirectionBody(device, newCountdownMode)
                }
            }
            
            val modeText = if (newCountdownMode) "mundur" else "maju"
            Toast.makeText(this, "Timer ${device.name} diubah ke ${modeText}", Toast.LENGTH_SHORT).show()
        } else {
            showTimerSetupDialog(device)
        }
    }

    // Mengelola jeda dan lanjut timer
    private fun pauseResumeDeviceTimer(device: Device) {
        // Clicks on inactive timers or timers without a duration are ignored.
        if (device.timerIsActive && device.timerDurationMinutes > 0) {
            lifecycleScope.launch(Dispatchers.IO) {
                pauseOrResumeDeviceTimer(device)
            }
        }
    }

    // Reset timer
    private fun resetDeviceTimer(device: Device) {
        // Needs both an active timer and a stored duration. Otherwise the click does nothing, and
        // no dialog appears.
        if (device.timerIsActive && device.timerDurationMinutes > 0) {
            AlertDialog.Builder(this)
                .setTitle("Reset Timer")
                .setMessage("Are you sure you want to reset the timer for ${device.name}?")
                .setPositiveButton("Reset") { _, _ ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        // The reset restarts from now; updateDeviceTimer also clears the pause state.
                        val newStartTime = System.currentTimeMillis()
                        databaseHelper.updateDeviceTimer(
                            deviceId = device.id,
                            durationMinutes = device.timerDurationMinutes,
                            startTime = newStartTime,
                            isActive = true,
                            isCountdown = device.timerIsCountdown
                        )
                        withContext(Dispatchers.Main) {
                            // Update the device in adapter with new start time
                            deviceAdapter.updateDeviceTimer(device.id, device.timerDurationMinutes, newStartTime, true, device.timerIsCountdown, false, 0L)
                            Toast.makeText(this@HomeActivity, "Timer direset untuk ${device.name}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    fun sendCommandToDevice(device: Device, command: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder()
                    .url("http://${device.ipAddress}:${device.port}$command")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.d("HomeActivity", "Command $command sent to ${device.name}")
                    } else {
                        Log.e("HomeActivity", "Failed to send command to ${device.name}")
                    }
                }
            } catch (e: Exception) {
                Log.e("HomeActivity", "Error sending command: ${e.message}")
            }
        }
    }

    /**
     * Same transport as sendCommandToDevice, but a POST with a JSON body {"text": text} to the
     * given path.
     */
    private fun sendTimerCommandToDevice(device: Device, command: String, text: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                
                // Create JSON payload
                val json = org.json.JSONObject().apply {
                    put("text", text)
                }
                
                val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url("http://${device.ipAddress}:${device.port}$command")
                    .post(requestBody)
                    .build()
                    
                client.newCall(request).execute().use { response ->
                    withContext(Dispatchers.Main) {
                        if (!response.isSuccessful) {
                            Log.e("HomeActivity", "Failed to send timer command to ${device.name}")
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Log.e("HomeActivity", "Error sending timer command: ${e.message}")
                }
            }
        }
    }

    /**
     * Always posts to /text, with a body such as {"text":"Selamat Datang","isPaused":true}. Each
     * call starts its own coroutine, so callers never wait for the device.
     */
    fun sendPauseTextToDevice(device: Device, text: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                
                // Create JSON payload for pause text
                val json = org.json.JSONObject().apply {
                    put("text", text)
                    put("isPaused", true)
                }
                
                val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url("http://${device.ipAddress}:${device.port}/text")
                    .post(requestBody)
                    .build()
                    
                client.newCall(request).execute().use { response ->
                    withContext(Dispatchers.Main) {
                        if (response.isSuccessful) {
                            Log.d("HomeActivity", "Pause text sent to ${device.name}: $text")
                        } else {
                            Log.e("HomeActivity", "Failed to send pause text to ${device.name}")
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Log.e("HomeActivity", "Error sending pause text: ${e.message}")
                }
            }
        }
    }

    /**
     * The loop runs on the main thread, with only the database read moved to IO. Errors in one
     * tick are logged and the loop carries on. Cancelling timerUpdateJob ends it at the next
     * suspension point.
     */
    private fun startTimerMonitoring() {
        timerUpdateJob = lifecycleScope.launch(Dispatchers.Main) {
            while (isActive) {
                try {
                    // Check timer expiration and update adapter
                    val devices = withContext(Dispatchers.IO) {
                        databaseHelper.getAllDevices()
                    }
                    
                    // An inactive device gets the idle text once until its timer is active again.
                    // On the first tick after launch, every inactive device is eligible.
                    devices.forEach { device ->
                        val deviceKey = "${device.ipAddress}:${device.port}"
                        if (!device.timerIsActive) {
                            if (!devicesWithIdleText.contains(deviceKey)) {
                                sendIdleTextCommand(device)
                                // The key is recorded even when sendIdleTextCommand returned early
                                // because templates were disabled or the device was offline. Such
                                // a device is not retried until its timer has been active again.
                                devicesWithIdleText.add(deviceKey)
                            }
                        } else {
                            // Remove from set when timer becomes active again
                            devicesWithIdleText.remove(deviceKey)
                        }
                    }
                    
                    // The grid is only rebound, not given the fresh list, so cards are redrawn
                    // from the adapter's own data each second.
                    deviceAdapter.notifyDataSetChanged()
                    
                    // Check and send template lock commands to all devices
                    templateManager.sendDeviceLockTemplateIfNeeded()
                } catch (e: Exception) {
                    Log.e("HomeActivity", "Error in timer monitoring", e)
                }
                delay(1000) // Update every second
            }
        }
    }

    /**
     * The text is chosen in this order: the "welcome" template, then the device's rental name,
     * then "Selamat Datang". With no template and rental name "PS2", "PS2" is sent.
     */
    private fun sendIdleTextCommand(device: Device) {
        // Only send if lock templates are enabled
        if (!templateManager.isDeviceLockEnabled()) return
        
        val savedText = templateManager.getTemplateContent("welcome")
        val idleText = savedText ?: getRentalNameForDevice(device) ?: "Selamat Datang"

        // Uses the stored online flag from the last ping or save. No new ping is made here.
        if (device.isOnline) {
            sendPauseTextToDevice(device, idleText)
        }
    }

    private fun getRentalNameForDevice(device: Device): String? {
        // An empty rental name becomes null, so the fallback moves on to "Selamat Datang".
        return device.rentalName.takeIf { it.isNotEmpty() }
    }
    
    /**
     * Reuses the add-device layout, with the name field holding the rental name and the IP and
     * port fields hidden.
     */
    private fun showRentalNameDialog(device: Device) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_device, null)
        val etRentalName = dialogView.findViewById<android.widget.EditText>(R.id.etDeviceName)
        val etIp = dialogView.findViewById<android.widget.EditText>(R.id.etDeviceIp)
        val etPort = dialogView.findViewById<android.widget.EditText>(R.id.etDevicePort)
        
        // Hide IP and port fields
        etIp.visibility = android.view.View.GONE
        etPort.visibility = android.view.View.GONE
        
        // Set current rental name if exists
        etRentalName.setText(device.rentalName)
        etRentalName.hint = "Enter rental name (e.g., PS1, PS2, etc.)"
        
        AlertDialog.Builder(this)
            .setTitle("Set Rental Name for ${device.name}")
            .setView(dialogView)
            .setPositiveButton("Update") { _, _ ->
                val rentalName = etRentalName.text.toString().trim()
                // Blank input is accepted and saved, which later makes the idle text fall back to
                // the welcome template or the default.
                updateDeviceRentalName(device, rentalName)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    private fun updateDeviceRentalName(device: Device, rentalName: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val success = databaseHelper.updateDeviceRentalName(device.id, rentalName)
            withContext(Dispatchers.Main) {
                // The returned success flag is passed on for reporting on the main thread.
                updateDeviceRentalNameResult(success)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home_menu, menu)
        return true
    }

    /**
     * Refresh and scan work in the background. The other two items open separate activities
     * without waiting for a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_refresh -> {
                refreshDevices()
                true
            }
            R.id.action_scan_network -> {
                scanNetwork()
                true
            }
            R.id.action_template_manager -> {
                startActivity(Intent(this, TemplateActivity::class.java))
                true
            }
            R.id.action_settings -> {
                // Open settings activity
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    /**
     * From API 26 a background start must use startForegroundService. The flag stops this instance
     * from starting the service twice in a row.
     */
    fun startTimerBackgroundService() {
        if (!timerBackgroundServiceRunning) {
            val serviceIntent = Intent(this, TimerBackgroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            timerBackgroundServiceRunning = true
            Log.d("HomeActivity", "TimerBackgroundService started")
        }
    }
    
    /**
     * Does nothing unless this instance started the service, because the flag is only set in
     * startTimerBackgroundService.
     */
    fun stopTimerBackgroundService() {
        if (timerBackgroundServiceRunning) {
            val serviceIntent = Intent(this, TimerBackgroundService::class.java)
            stopService(serviceIntent)
            timerBackgroundServiceRunning = false
            Log.d("HomeActivity", "TimerBackgroundService stopped")
        }
    }
    
    /**
     * The decision is made from all stored devices, not from the adapter. One active timer
     * anywhere keeps the service running.
     */
    fun checkAndManageBackgroundService() {
        lifecycleScope.launch(Dispatchers.IO) {
            val devices = databaseHelper.getAllDevices()
            val hasActiveTimers = devices.any { it.timerIsActive }
            
            withContext(Dispatchers.Main) {
                if (hasActiveTimers) {
                    startTimerBackgroundService()
                } else {
                    stopTimerBackgroundService()
                }
            }
        }
    }

    /**
     * Also runs on configuration changes such as rotation. The service is stopped then, and the
     * next onCreate starts it again if any timer is still active.
     */
    override fun onDestroy() {
        super.onDestroy()
        timerUpdateJob?.cancel()
        stopTimerBackgroundService()
    }
}
