/*
 * Keeps the set of screen templates shown on TVs, sends them to TVs over HTTP, and pushes a
 * default lock screen when there has been no activity for a while. Built-in templates cannot be
 * deleted and are rebuilt from SharedPreferences settings whenever the rental name, sleep image,
 * idle timeout or default type changes. Deletable user templates are stored as a JSON array in the
 * same preferences. sendTemplate picks one GET endpoint per template type, and the two bulk
 * senders run it over DatabaseHelper's devices on IO coroutines. The idle check runs on the main
 * looper, so resetActivity must be called on every user action.
 */
package com.valrolix.tvserverandroid

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class TemplateManager(private val context: Context) {
    companion object {
        private const val TAG = "TemplateManager"
        private const val PREF_RENTAL_NAME = "rental_name"
        private const val PREF_DEFAULT_SLEEP_IMAGE = "default_sleep_image"
        private const val PREF_IDLE_TIMEOUT = "idle_timeout"
        private const val PREF_DEVICE_LOCK_ENABLED = "device_lock_enabled"
        private const val PREF_DEFAULT_TEMPLATE_TYPE = "default_template_type"
        private const val DEFAULT_SLEEP_IMAGE_URL = "https://i.imgur.com/placeholder.jpg"
        private const val PREF_USER_TEMPLATES = "user_templates"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("template_prefs", Context.MODE_PRIVATE)
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Holds both built-in entries (isDeletable false) and user entries (isDeletable true). Saving,
     * deleting and rebuilding all tell the two groups apart by that flag alone.
     */
    private val templates = mutableListOf<Template>()
    private val idleHandler = Handler(Looper.getMainLooper())
    private var idleRunnable: Runnable? = null
    /**
     * Starts at construction time, so the first idle period is counted from when the manager is
     * created.
     */
    private var lastActivityTime = System.currentTimeMillis()
    /**
     * Once this is true the periodic checks stop rescheduling themselves, and only resetActivity
     * clears it.
     */
    private var isIdle = false

    // Track devices that have already received lock template to avoid resending
    private val devicesWithLockTemplate = java.util.concurrent.ConcurrentHashMap.newKeySet<String>() // IP:Port pairs

    /**
     * Order matters here. loadTemplates already builds the defaults, and calling
     * setupDefaultTemplates again first removes them and then re-adds them, so there are no
     * duplicates. After this call the user templates come before the built-ins in the list. Idle
     * monitoring starts last because it reads the stored timeout.
     */
    init {
        loadTemplates()
        setupDefaultTemplates()
        startIdleMonitoring()
    }

    private fun loadTemplates() {
        // On first run there is no stored value, so "[]" gives an empty user list.
        val templatesJson = prefs.getString(PREF_USER_TEMPLATES, "[]")
        try {
            // The getX calls throw if any stored key is missing, so a single bad entry sends the
            // whole load to the catch block and no user template is loaded.
            val jsonArray = JSONArray(templatesJson!!)
            val userTemplates = mutableListOf<Template>()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val template = Template(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    type = obj.getString("type"),
                    content = obj.getString("content"),
                    isDefault = obj.getBoolean("isDefault"),
                    autoSendOnIdle = obj.getBoolean("autoSendOnIdle"),
                    idleTimeoutMinutes = obj.getInt("idleTimeoutMinutes"),
                    isDeletable = obj.getBoolean("isDeletable")
                )
                // Entries are collected in a local list, so templates is still untouched if
                // parsing fails partway through.
                userTemplates.add(template)
            }

            // Always setup default templates first
            setupDefaultTemplates()

            // Then add user templates (deletable ones)
            templates.addAll(userTemplates.filter { it.isDeletable })

        } catch (e: Exception) {
            // The catch path still adds the built-ins, so the idle and timer templates exist even
            // when the stored JSON is unreadable.
            Log.e(TAG, "Error loading templates: ${e.message}")
            setupDefaultTemplates()
        }
    }

    /**
     * Rebuilds the built-ins in memory only. saveTemplates never writes them, so their content
     * always comes from the current preferences. Each rebuild appends them after any user
     * templates.
     */
    private fun setupDefaultTemplates() {
        val rentalName = getRentalName()
        val defaultImageUrl = getDefaultSleepImage()
        val defaultTemplateType = getDefaultTemplateType()

        // Remove any existing default templates to avoid duplicates
        templates.removeAll { !it.isDeletable }

        // Only the welcome template whose type equals the stored default type gets isDefault and
        // autoSendOnIdle. If the type is neither "text" nor "image", no built-in is flagged for
        // idle sending. The "timer" content begins with a duration token that sendTimerTemplate
        // parses.
        val defaultTemplates = listOf(
            Template(
                id = "welcome_text",
                name = "Welcome Text",
                type = "text",
                content = "Selamat datang di $rentalName\nSilakan pilih game favorit Anda!",
                isDefault = defaultTemplateType == "text",
                autoSendOnIdle = defaultTemplateType == "text",
                idleTimeoutMinutes = getIdleTimeout(),
                isDeletable = false
            ),
            Template(
                id = "welcome_image",
                name = "Welcome Image",
                type = "image",
                content = defaultImageUrl,
                isDefault = defaultTemplateType == "image",
                autoSendOnIdle = defaultTemplateType == "image",
                idleTimeoutMinutes = getIdleTimeout(),
                isDeletable = false
            ),
            Template(
                id = "timer",
                name = "Timer Warning",
                type = "timer",
                content = "5m Waktu rental akan segera habis", // Cannot be deleted
                isDefault = false,
                isDeletable = false
            ),
            Template(
                id = "rental_habis",
                name = "Rental Habis",
                type = "text",
                content = "Waktu Habis\nTerima kasih telah bermain",
                isDefault = false,
                isDeletable = false
            ),
            Template(
                id = "stop",
                name = "Stop Timer",
                type = "text",
                content = "Rental Sudah habis\nSilakan datang kembali",
                isDefault = false,
                isDeletable = false
            ),
            Template(
                id = "pause",
                name = "Pause Timer",
                type = "text",
                content = "Rental Sedang Berhenti\nTimer dijeda sementara",
                isDefault = false,
                isDeletable = false
            )
        )

        // Add all default templates
        templates.addAll(defaultTemplates)
    }

    fun getRentalName(): String {
        return prefs.getString(PREF_RENTAL_NAME, "Rental PS") ?: "Rental PS"
    }

    /**
     * The setters write with apply(). The same SharedPreferences instance returns the new value at
     * once, so the rebuild that follows already sees it.
     */
    fun setRentalName(name: String) {
        prefs.edit().putString(PREF_RENTAL_NAME, name).apply()
        setupDefaultTemplates() // Regenerate templates with new name
    }

    fun getDefaultSleepImage(): String {
        return prefs.getString(PREF_DEFAULT_SLEEP_IMAGE, DEFAULT_SLEEP_IMAGE_URL) ?: DEFAULT_SLEEP_IMAGE_URL
    }

    fun setDefaultSleepImage(imageUrl: String) {
        prefs.edit().putString(PREF_DEFAULT_SLEEP_IMAGE, imageUrl).apply()
        setupDefaultTemplates() // Regenerate templates with new image
    }

    fun getIdleTimeout(): Int {
        return prefs.getInt(PREF_IDLE_TIMEOUT, 5) // Default 5 minutes
    }

    /**
     * Besides rebuilding the templates, this restarts the idle chain so the new delay takes
     * effect. For example, 10 minutes means the first check runs 600000 ms after this call.
     */
    fun setIdleTimeout(minutes: Int) {
        prefs.edit().putInt(PREF_IDLE_TIMEOUT, minutes).apply()
        setupDefaultTemplates() // Update templates with new timeout
        restartIdleMonitoring() // Restart monitoring with new timeout
    }

    fun isDeviceLockEnabled(): Boolean {
        return prefs.getBoolean(PREF_DEVICE_LOCK_ENABLED, false)
    }

    /**
     * Nothing needs rebuilding here, because the flag is read again at every send.
     */
    fun setDeviceLockEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(PREF_DEVICE_LOCK_ENABLED, enabled).apply()
    }

    fun getDefaultTemplateType(): String {
        return prefs.getString(PREF_DEFAULT_TEMPLATE_TYPE, "text") ?: "text" // Default: "text" or "image"
    }

    fun setDefaultTemplateType(type: String) {
        prefs.edit().putString(PREF_DEFAULT_TEMPLATE_TYPE, type).apply()
        setupDefaultTemplates() // Regenerate templates
    }

    /**
     * Returns a snapshot so callers cannot change the internal list. The Template objects
     * themselves are shared.
     */
    fun getTemplates(): List<Template> = templates.toList()

    fun getTemplate(id: String): Template? {
        return templates.find { it.id == id }
    }

    fun getTemplateContent(id: String): String? {
        // Matches by template id ("timer", "rental_habis", "stop", "pause"); the first match wins.
        return getTemplates().find { it.id == id }?.content
    }

    /**
     * Duplicate ids are not checked. A template added with isDeletable false stays only in memory,
     * and the next setupDefaultTemplates removes it.
     */
    fun addTemplate(template: Template) {
        templates.add(template)
        saveTemplates()
    }

    /**
     * Replacing a built-in changes it only until the next rebuild, because saveTemplates skips
     * non-deletable entries.
     */
    fun updateTemplate(template: Template) {
        val index = templates.indexOfFirst { it.id == template.id }
        if (index != -1) {
            templates[index] = template
            saveTemplates()
        }
    }

    fun updateTemplate(templateId: String, newName: String, newContent: String) {
        val index = templates.indexOfFirst { it.id == templateId }
        if (index != -1) {
            val template = templates[index]
            templates[index] = template.copy(
                name = newName,
                content = newContent
            )
            saveTemplates()
        }
    }

    /**
     * Returns false both for built-ins and for unknown ids. removeAll drops every entry that
     * shares the id.
     */
    fun deleteTemplate(id: String): Boolean {
        val template = templates.find { it.id == id }
        return if (template?.isDeletable == true) {
            templates.removeAll { it.id == id }
            saveTemplates()
            true
        } else {
            false
        }
    }

    /**
     * Writes the same eight keys that loadTemplates reads back with getString, getBoolean and
     * getInt.
     */
    private fun saveTemplates() {
        // Only save deletable templates (user-created or user-modified)
        val userTemplates = templates.filter { it.isDeletable }
        val jsonArray = JSONArray()

        userTemplates.forEach { template ->
            val obj = JSONObject().apply {
                put("id", template.id)
                put("name", template.name)
                put("type", template.type)
                put("content", template.content)
                put("isDefault", template.isDefault)
                put("autoSendOnIdle", template.autoSendOnIdle)
                put("idleTimeoutMinutes", template.idleTimeoutMinutes)
                put("isDeletable", template.isDeletable)
            }
            jsonArray.put(obj)
        }

        prefs.edit().putString(PREF_USER_TEMPLATES, jsonArray.toString()).apply()
        Log.i(TAG, "Saved ${userTemplates.size} user templates")
    }

    /**
     * Besides marking activity, this cancels the pending check and schedules a new one a full
     * timeout ahead.
     */
    fun resetActivity() {
        lastActivityTime = System.currentTimeMillis()
        isIdle = false
        restartIdleMonitoring()
    }

    private fun startIdleMonitoring() {
        // The 1000L makes the product a Long. For example, 5 minutes gives 5 * 60 * 1000 = 300000
        // ms.
        val idleTimeoutMs = getIdleTimeout() * 60 * 1000L

        // The first check runs a full timeout after start. A check that finds the system not yet
        // idle reposts itself every 30000 ms. A check that turns the system idle sends the
        // template and posts nothing more.
        idleRunnable = object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()
                if (!isIdle && (now - lastActivityTime >= idleTimeoutMs)) {
                    isIdle = true
                    Log.i(TAG, "System is now idle, sending default template")
                    sendDefaultIdleTemplate()
                } else {
                    // Schedule next check
                    idleHandler.postDelayed(idleRunnable!!, 30000) // Check every 30 seconds
                }
            }
        }

        idleHandler.postDelayed(idleRunnable!!, idleTimeoutMs)
    }

    private fun restartIdleMonitoring() {
        // The pending callback is removed first so that only one check chain is ever queued on the
        // handler.
        idleRunnable?.let { idleHandler.removeCallbacks(it) }
        startIdleMonitoring()
    }

    /**
     * Runs on the main thread from the idle check. The network work is moved to a coroutine by
     * sendTemplateToAllTVs.
     */
    private fun sendDefaultIdleTemplate() {
        // Only send lock template if device lock is enabled
        if (!isDeviceLockEnabled()) {
            Log.i(TAG, "Device lock is disabled, skipping idle template")
            return
        }

        // find returns the first match. After a rebuild user templates come first, so a user
        // template flagged both isDefault and autoSendOnIdle is chosen over the built-in welcome
        // template.
        val defaultTemplate = templates.find { it.isDefault && it.autoSendOnIdle }
        if (defaultTemplate != null) {
            Log.i(TAG, "Sending default idle template: ${defaultTemplate.name}")
            sendTemplateToAllTVs(defaultTemplate)
        } else {
            Log.w(TAG, "No default idle template found")
        }
    }

    /**
     * Unknown types and any thrown exception both give false. For "sleep", content is ignored.
     * None of the built-ins uses the "sleep" type.
     */
    suspend fun sendTemplate(template: Template, tvIp: String, tvPort: Int): Boolean {
        return try {
            when (template.type) {
                "text" -> sendTextTemplate(template.content, tvIp, tvPort)
                "image" -> sendImageTemplate(template.content, tvIp, tvPort)
                "sleep" -> sendSleepCommand(tvIp, tvPort)
                "timer" -> sendTimerTemplate(template.content, tvIp, tvPort)
                else -> {
                    Log.w(TAG, "Unknown template type: ${template.type}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send template: ${e.message}")
            false
        }
    }

    private suspend fun sendImageTemplate(imageUrl: String, tvIp: String, tvPort: Int): Boolean {
        return try {
            // URLEncoder produces form encoding, so spaces become '+' and the newlines in texts
            // become %0A.
            val tvUrl = "http://$tvIp:$tvPort/image?url=${java.net.URLEncoder.encode(imageUrl, "UTF-8")}"

            val request = Request.Builder()
                .url(tvUrl)
                .build()

            // execute() blocks the calling thread for up to the 5 s connect and 10 s read
            // timeouts. Closing the response releases the connection back to the client.
            val response = httpClient.newCall(request).execute()
            val success = response.isSuccessful
            response.close()

            Log.i(TAG, "Image template sent to $tvIp:$tvPort - Success: $success")
            success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send image template: ${e.message}")
            false
        }
    }

    private suspend fun sendTextTemplate(text: String, tvIp: String, tvPort: Int): Boolean {
        return try {
            val tvUrl = "http://$tvIp:$tvPort/text?text=${java.net.URLEncoder.encode(text, "UTF-8")}"

            val request = Request.Builder()
                .url(tvUrl)
                .build()

            val response = httpClient.newCall(request).execute()
            val success = response.isSuccessful
            response.close()

            Log.i(TAG, "Text template sent to $tvIp:$tvPort - Success: $success")
            success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send text template: ${e.message}")
            false
        }
    }

    private suspend fun sendSleepCommand(tvIp: String, tvPort: Int): Boolean {
        return try {
            val tvUrl = "http://$tvIp:$tvPort/sleep"

            val request = Request.Builder()
                .url(tvUrl)
                .build()

            val response = httpClient.newCall(request).execute()
            val success = response.isSuccessful
            response.close()

            Log.i(TAG, "Sleep command sent to $tvIp:$tvPort - Success: $success")
            success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send sleep command: ${e.message}")
            false
        }
    }

    private suspend fun sendTimerTemplate(text: String, tvIp: String, tvPort: Int): Boolean {
        return try {
            // Extract duration from text (e.g., "10m Waktu rental akan segera habis" -> duration "10m")
            val duration = extractDurationFromText(text) ?: "5m" // fallback

            // Clean the text for display by removing the duration
            val displayText = cleanTimerText(text)

            // The duration is added unencoded. It is either a match of digits followed by s, m or
            // h, or the "5m" fallback.
            val tvUrl = "http://$tvIp:$tvPort/timer?duration=$duration&text=${java.net.URLEncoder.encode(displayText, "UTF-8")}"

            val request = Request.Builder()
                .url(tvUrl)
                .build()

            val response = httpClient.newCall(request).execute()
            val success = response.isSuccessful
            response.close()

            Log.i(TAG, "Timer template sent to $tvIp:$tvPort - Success: $success, Duration: $duration")
            success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send timer template: ${e.message}")
            false
        }
    }

    /**
     * Only the first token is returned. For example, "5m Waktu rental akan segera habis" gives
     * "5m". Text with no token gives null, which the caller turns into "5m".
     */
    private fun extractDurationFromText(text: String): String? {
        // Extract duration from text patterns like "10m Waktu rental akan segera habis"
        val regex = """(\d+[smh])""".toRegex()
        val matchResult = regex.find(text)
        return matchResult?.value
    }

    /**
     * Every token is removed, not just the first one. For example, "5m Waktu rental akan segera
     * habis" becomes " Waktu rental akan segera habis" and then, after trim, "Waktu rental akan
     * segera habis". "Sisa 10m lagi" becomes "Sisa lagi".
     */
    private fun cleanTimerText(text: String): String {
        // Replace duration tokens like "10m" (with surrounding spaces) by a single space
        return text.replace(Regex("""\s*(\d+[smh])\s*"""), " ").trim()
    }

    private fun sendTemplateToAllTVs(template: Template) {
        // Get all devices and send template
        val devices = DatabaseHelper.getInstance(context).getAllDevices()
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            devices.forEach { device ->
                if (device.isOnline) {
                    // Devices are sent to one after another and the results are ignored. An
                    // unreachable device can hold up the ones after it by the connect timeout.
                    sendTemplate(template, device.ipAddress, device.port)
                }
            }
        }
    }

    /**
     * Call this method to send device lock template to idle TVs
     */
    fun sendDeviceLockTemplateIfNeeded() {
        // Unlike the idle timer, this sends only to devices without a running timer. It also skips
        // devices already recorded in devicesWithLockTemplate.
        if (!isDeviceLockEnabled()) {
            return
        }

        val devices = DatabaseHelper.getInstance(context).getAllDevices()
        // A device counts as idle when it is online and its timerIsActive is false.
        val idleDevices = devices.filter { it.isOnline && !it.timerIsActive }

        // Send device lock template to idle devices that haven't received it yet
        if (idleDevices.isNotEmpty()) {
            val defaultTemplate = templates.find { it.isDefault && it.autoSendOnIdle }
            if (defaultTemplate != null) {
                kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                    idleDevices.forEach { device ->
                        val deviceKey = "${device.ipAddress}:${device.port}"
                        // The key is recorded after the attempt whatever its result. Each idle
                        // device therefore gets one attempt until it is removed from the set
                        // below.
                        if (!devicesWithLockTemplate.contains(deviceKey)) {
                            Log.i(TAG, "Sending device lock template to ${device.ipAddress}:${device.port}")
                            sendTemplate(defaultTemplate, device.ipAddress, device.port)
                            devicesWithLockTemplate.add(deviceKey)
                        }
                    }
                }
            }
        }

        // Remove devices from tracking if they're no longer idle
        val activeDevices = devices.filter { it.isOnline && it.timerIsActive }
        // This runs at once on the caller's thread while sending goes on in the background. A
        // device that starts a timer is removed from the set and gets the template again once it
        // is idle. Offline devices stay in the set.
        activeDevices.forEach { device ->
            val deviceKey = "${device.ipAddress}:${device.port}"
            devicesWithLockTemplate.remove(deviceKey)
        }
    }

    /**
     * Stops only the idle checks. Coroutines already launched for sending keep running.
     */
    fun destroy() {
        idleRunnable?.let { idleHandler.removeCallbacks(it) }
    }
}
