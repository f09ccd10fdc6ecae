/*
 * Runs as a foreground service that, once a second, reads every device from DatabaseHelper, checks
 * the running timers and keeps one ongoing notification that lists them. startTimerMonitoring
 * drives the loop on the main dispatcher and moves database reads and HTTP calls to the IO
 * dispatcher. For each active, unpaused device, processDeviceTimer either sends the five-minute
 * warning or hands the device to handleTimerFinished, which tells the device over HTTP, writes the
 * timer back and posts a notice. The fiveMinuteWarningSent set is the only state carried from one
 * pass to the next. Android runs onCreate before onStartCommand, so databaseHelper,
 * templateManager and the channels are ready before the loop starts.
 */
package com.valrolix.tvserverandroid

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.URLEncoder
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Background service that monitors timer state independently of UI
 * Sends a warning when 5 minutes remain and timer completion notifications
 * Works even when app is minimized or in background
 */
class TimerBackgroundService : Service() {

    /**
     * Notification IDs in this class are 2001 for the foreground notice, the device id plus 1000
     * for a warning, the device id plus 2000 for a finish notice, and 9999 for the ongoing timer
     * list. Calling notify with an ID that is already shown replaces that notification.
     */
    companion object {
        private const val TAG = "TimerBackgroundService"
        private const val CHANNEL_ID = "timer_background_channel"
        private const val NOTIFICATION_ID = 2001
        private const val WAKE_LOCK_TAG = "TVServer:TimerBackgroundService"

        // Lockscreen notification channels
        private const val WARNING_CHANNEL_ID = "timer_warning_channel"
        /**
         * Once a channel ID exists on a device, code cannot raise the importance set for it in
         * createNotificationChannel.
         */
        private const val LOCKSCREEN_CHANNEL_ID = "lockscreen_notification_channel"
    }

    /**
     * Assigned in onCreate, which Android runs before onStartCommand, so the monitoring loop never
     * reads it uninitialized.
     */
    internal lateinit var databaseHelper: DatabaseHelper
    private lateinit var templateManager: TemplateManager
    /**
     * Handle of the running monitoring loop. startTimerMonitoring checks it so that only one loop
     * runs, and onDestroy cancels it to end the while loop.
     */
    private var serviceJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // Device ids that already received the 5-minute warning, to prevent duplicates
    private val fiveMinuteWarningSent: MutableSet<Long> = LinkedHashSet()

    /**
     * Both send methods share this client. With 5-second connect and read timeouts, a device that
     * does not answer holds up the whole pass for seconds, because the loop handles devices one
     * after another and waits for each call.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "TimerBackgroundService created")

        databaseHelper = DatabaseHelper.getInstance(this)
        templateManager = TemplateManager(this)

        // Acquire wake lock to keep CPU running
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            WAKE_LOCK_TAG
        )
        // The timed acquire releases the lock by itself after 600 000 ms. The CPU is held awake
        // for at most the first ten minutes after onCreate, and this is why onDestroy checks
        // isHeld before releasing.
        wakeLock?.acquire(10 * 60 * 1000L) // 10 minutes max

        // The channels must exist before startForeground posts on CHANNEL_ID in onStartCommand.
        createNotificationChannel()
    }

    /**
     * The intent is not used, so a START_STICKY restart that delivers a null intent still starts
     * monitoring. Every start command reposts the foreground notification under the same ID.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "TimerBackgroundService started")

        // Start as foreground service with low-priority notification
        startForeground(NOTIFICATION_ID, createNotification())

        // Start monitoring
        startTimerMonitoring()

        // Return START_STICKY to restart service if killed
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "TimerBackgroundService destroyed")
        serviceJob?.cancel()
        // The timed wake lock may already have expired
        wakeLock?.let { if (it.isHeld) it.release() }
    }

    /**
     * Returning null means no client can bind to this service; it only runs through start
     * commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // Below API 26 there are no channels, and NotificationCompat ignores the channel ID passed
        // to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Low-priority channel for the foreground service itself
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Timer Background Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps timer monitoring active in background"
                setShowBadge(false)
            }

            // High-priority channel for warning notifications
            val warningChannel = NotificationChannel(
                WARNING_CHANNEL_ID,
                "Timer Warnings",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for timer warnings and completion"
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
            }

            // Lockscreen notification channel for timer display
            val lockscreenChannel = NotificationChannel(
                LOCKSCREEN_CHANNEL_ID,
                "Lockscreen Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Important notifications visible on lockscreen"
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            // Creating a channel whose ID already exists does not add a second one, so this can
            // run on every onCreate.
            notificationManager.createNotificationChannel(serviceChannel)
            notificationManager.createNotificationChannel(warningChannel)
            notificationManager.createNotificationChannel(lockscreenChannel)
        }
    }

    private fun createNotification(): Notification {
        // Request code 0 and an equal intent are also used by the lockscreen notification, so with
        // FLAG_UPDATE_CURRENT both notifications share one PendingIntent.
        val intent = Intent(this, HomeActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Timer Service")
            .setContentText("Monitoring active timers")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    /**
     * The loop runs on the main dispatcher and returns to it after each withContext. Every read
     * and write of fiveMinuteWarningSent therefore happens on the main thread, so the plain
     * LinkedHashSet needs no locking.
     */
    private fun startTimerMonitoring() {
        // A further start command keeps the loop that already runs instead of starting another
        if (serviceJob?.isActive == true) return
        // The scope is built on its own SupervisorJob and is not tied to the service's lifecycle,
        // so only serviceJob.cancel in onDestroy stops it.
        serviceJob = CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            while (isActive) {
                try {
                    // Get all devices
                    val devices = withContext(Dispatchers.IO) {
                        databaseHelper.getAllDevices()
                    }

                    // Only timers that are active and not paused are checked and listed. A paused
                    // timer gets no warning or finish, and it drops off the ongoing notification.
                    val activeDevices = ArrayList<Device>()
                    for (device in devices) {
                        if (device.timerIsActive && !device.timerIsPaused) {
                            processDeviceTimer(device)
                            // The device is added even if processDeviceTimer just finished it, so
                            // it still appears in this pass's notification.
                            activeDevices.add(device)
                        }
                    }
                    showLockscreenNotification(activeDevices)

                    // Check every 1 second for accurate timing
                    delay(1000)
                } catch (e: Exception) {
                    // Any failure in a pass, such as a database error, is logged. The loop then
                    // waits 5 seconds and tries again instead of stopping.
                    Log.e(TAG, "Error in timer monitoring: ${e.message}", e)
                    delay(5000)
                }
            }
        }
    }

    private suspend fun processDeviceTimer(device: Device) {
        val currentTime = System.currentTimeMillis()
        val timerStartTime = device.timerStartTime
        // timerPausedTime is subtracted as a duration, not as a moment in time. Example: a timer
        // started at t that was paused 60 000 ms in all gives an elapsed time of 240 000 ms at t +
        // 300 000.
        val pausedTime = device.timerPausedTime

        // Calculate elapsed time
        val elapsedMillis = currentTime - timerStartTime - pausedTime
        // For example, 90 minutes give 5 400 000 ms.
        val totalDurationMillis = device.timerDurationMinutes * 60 * 1000L

        if (device.timerIsCountdown) {
            // For countdown timers, check for warnings
            val remainingMillis = totalDurationMillis - elapsedMillis
            // Integer division truncates toward zero. Any remaining time from 300 000 to 359 999
            // ms gives 5, so 5m59s gives 5 and 6m00s gives 6, while -30 000 ms gives 0. The
            // warning fires on the first pass inside that minute; without the set check, the
            // one-second loop would send it about sixty times.
            val remainingMinutes = (remainingMillis / 60000).toInt()

            // Above the window again, the timer was reset or restarted, so it gets a new warning
            if (remainingMinutes > 5) fiveMinuteWarningSent.remove(device.id)

            // Send warning once when 5 minutes remain
            if (remainingMinutes == 5 && !fiveMinuteWarningSent.contains(device.id)) {
                // Get the timer message from template (or use default)
                val timerMessage = templateManager.getTemplateContent("timer") ?:
                    "Waktu tersisa 5 menit"

                // Send warning to device with template message
                sendTimerCommandToDevice(device, "5m", timerMessage)

                // Show notification
                showTimerWarningNotification(device, timerMessage)

                // The entry is recorded whether or not the HTTP call succeeded, so a failed
                // delivery is not retried. The set lives only in memory, so after a service
                // restart a device still in the window can be warned again. The entry goes when
                // the device is seen above the window or its timer finishes here.
                fiveMinuteWarningSent.add(device.id)

                Log.d(TAG, "5-minute warning sent to ${device.name}")
            }

            // Handle timer finished
            if (remainingMillis <= 0) {
                // The loop rereads the devices every pass. This branch stops firing only once the
                // write in handleTimerFinished makes the device read as inactive or paused.
                handleTimerFinished(device)
            }
        } else {
            // Stopwatch mode: check if duration reached
            if (elapsedMillis >= totalDurationMillis) {
                // A stopwatch gets no warning and ends once elapsed reaches the duration. A
                // duration of 0 ends it on the first check.
                handleTimerFinished(device)
            }
        }
    }

    private suspend fun handleTimerFinished(device: Device) {
        Log.d(TAG, "Timer finished for ${device.name}")

        // Show timer finished message from template
        val finishedMessage = templateManager.getTemplateContent("rental_habis") ?: "Waktu Habis"
        // The message is sent before the database write, and sendPauseTextToDevice only logs a
        // failed send. The timer is therefore still deactivated when the device cannot be reached.
        sendPauseTextToDevice(device, finishedMessage)

        // Deactivate timer in database
        withContext(Dispatchers.IO) {
            // Duration, start time and countdown flag are written back unchanged, and the false
            // argument is the only value that differs from the device's current state.
            databaseHelper.updateDeviceTimer(
                device.id,
                device.timerDurationMinutes,
                device.timerStartTime,
                false,
                device.timerIsCountdown
            )
        }

        // Cleanup tracking
        fiveMinuteWarningSent.remove(device.id)

        // Show finished notification
        showTimerFinishedNotification(device)
    }

    /**
     * duration is placed in the query without encoding, while text is URL-encoded as UTF-8, so "a
     * b" is sent as text=a+b.
     */
    private suspend fun sendTimerCommandToDevice(device: Device, duration: String, text: String) {
        withContext(Dispatchers.IO) {
            try {
                val url = "http://${device.ipAddress}:${device.port}/timer?duration=$duration&text=${
                    URLEncoder.encode(text, "UTF-8")
                }"
                val request = Request.Builder().url(url).build()
                // execute blocks until the response arrives, which is why it runs inside
                // withContext(IO). close releases the response without reading its body. The
                // status code is not checked, so any reply counts as sent.
                httpClient.newCall(request).execute().close()
                Log.d(TAG, "Timer command sent to ${device.name}: $text")
            } catch (e: Exception) {
                // Errors stay inside this method, so the caller carries on as if the command had
                // been delivered.
                Log.e(TAG, "Failed to send timer command to ${device.name}: ${e.message}")
            }
        }
    }

    private suspend fun sendPauseTextToDevice(device: Device, text: String) {
        withContext(Dispatchers.IO) {
            try {
                // Same request shape as sendTimerCommandToDevice, but on the /text path with only
                // the text parameter.
                val url = "http://${device.ipAddress}:${device.port}/text?text=${
                    URLEncoder.encode(text, "UTF-8")
                }"
                val request = Request.Builder().url(url).build()
                httpClient.newCall(request).execute().close()
                Log.d(TAG, "Pause text sent to ${device.name}: $text")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send pause text to ${device.name}: ${e.message}")
            }
        }
    }

    /**
     * The device id is used as the PendingIntent request code, so each device gets its own
     * PendingIntent. toInt keeps only the low 32 bits of the Long id.
     */
    private fun showTimerWarningNotification(device: Device, message: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(this, HomeActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, device.id.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, WARNING_CHANNEL_ID)
            .setContentTitle("⚠️ Peringatan Timer - ${device.name}")
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
            .setSilent(false)
            .build()

        // Offsetting by 1000 keeps a device's warning apart from its finish notice at offset 2000.
        // Device 7 posts 1007 here and 2007 when it finishes, and a later warning for device 7
        // replaces the earlier one.
        notificationManager.notify((device.id + 1000).toInt(), notification)
    }

    private fun showTimerFinishedNotification(device: Device) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(this, HomeActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, device.id.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Posted on the warning channel with DEFAULT_ALL. The vibration pattern gives off and on
        // times in milliseconds: it starts at once, then vibrates three times for one second each,
        // with half-second pauses between them.
        val notification = NotificationCompat.Builder(this, WARNING_CHANNEL_ID)
            .setContentTitle("🔴 Timer Selesai - ${device.name}")
            .setContentText("Waktu habis untuk ${device.name}")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVibrate(longArrayOf(0, 1000, 500, 1000, 500, 1000))
            .build()

        notificationManager.notify((device.id + 2000).toInt(), notification)
    }

    /**
     * Called once per pass with the devices checked in that pass, so ID 9999 is reposted every
     * second with fresh times and is cancelled as soon as none are running.
     */
    private fun showLockscreenNotification(activeDevices: List<Device>) {
        // Cancel notification if no active timers
        if (activeDevices.isEmpty()) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(9999)
            return
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create intent to open app when notification is tapped
        val intent = Intent(this, HomeActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Create notification text
        val text = if (activeDevices.size == 1) {
            val device = activeDevices.first()
            // The time is read again here, a few milliseconds after processDeviceTimer read it, so
            // the shown value can differ slightly from the one that was checked.
            val elapsedMillis = System.currentTimeMillis() - device.timerStartTime - device.timerPausedTime
            val durationMillis = device.timerDurationMinutes * 60 * 1000L

            if (device.timerIsCountdown) {
                val remainingMillis = durationMillis - elapsedMillis
                val remainingMinutes = (remainingMillis / 60000).toInt()
                // The remainder gives the part of the current minute. Example: 125 400 ms
                // remaining gives 125 400 / 60 000 = 2 minutes and 125 400 % 60 000 = 5 400 ms,
                // which is 5 seconds, so it shows 2m 5s.
                val remainingSeconds = ((remainingMillis % 60000) / 1000).toInt()
                "${device.name}: ${remainingMinutes}m ${remainingSeconds}s tersisa"
            } else {
                val elapsedMinutes = (elapsedMillis / 60000).toInt()
                val elapsedSeconds = ((elapsedMillis % 60000) / 1000).toInt()
                "${device.name}: ${elapsedMinutes}m ${elapsedSeconds}s berjalan"
            }
        } else {
            "${activeDevices.size} timer aktif"
        }

        // The expanded view lists every device on its own line, with a red mark for a countdown
        // and a green one for a stopwatch. It does this even when the collapsed text shows only
        // the count.
        val detailedText = activeDevices.joinToString("\n") { device ->
            val elapsedMillis = System.currentTimeMillis() - device.timerStartTime - device.timerPausedTime
            val durationMillis = device.timerDurationMinutes * 60 * 1000L

            if (device.timerIsCountdown) {
                val remainingMillis = durationMillis - elapsedMillis
                val remainingMinutes = (remainingMillis / 60000).toInt()
                val remainingSeconds = ((remainingMillis % 60000) / 1000).toInt()
                "🔴 ${device.name}: ${remainingMinutes}m ${remainingSeconds}s"
            } else {
                val elapsedMinutes = (elapsedMillis / 60000).toInt()
                val elapsedSeconds = ((elapsedMillis % 60000) / 1000).toInt()
                "🟢 ${device.name}: ${elapsedMinutes}m ${elapsedSeconds}s"
            }
        }

        // Build the notification
        val notification = NotificationCompat.Builder(this, LOCKSCREEN_CHANNEL_ID)
            .setContentTitle("⏰ Timer Aktif")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm) // Use alarm clock icon
            .setContentIntent(pendingIntent)
            .setOngoing(true) // Make it persistent
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Show on lockscreen
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(detailedText)
                .setBigContentTitle("⏰ Timer Aktif (${activeDevices.size})"))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setShowWhen(true)
            .setUsesChronometer(false) // We handle the text updates manually
            .build()

        // Use a fixed ID so we can update or cancel it
        notificationManager.notify(9999, notification)
    }
}
