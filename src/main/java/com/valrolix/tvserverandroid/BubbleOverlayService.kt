/*
 * Keeps a tappable icon floating above other apps for as long as this service lives. onCreate
 * registers a low-importance channel and puts the service in the foreground, then inflates the
 * bubble layout and adds it as its own window. The binding field holds that added view so that
 * onDestroy removes exactly it. Binding is refused, so the service exists only while it is
 * started.
 */
package com.valrolix.tvserverandroid

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import com.valrolix.tvserverandroid.databinding.BubbleOverlayBinding

/**
 * Floating bubble shown over other apps while the service runs; a tap brings the app back.
 */
class BubbleOverlayService : Service() {

    companion object {
        private const val CHANNEL_ID = "bubble_overlay_channel"
        private const val NOTIFICATION_ID = 3001
    }

    private lateinit var windowManager: WindowManager
    private var binding: BubbleOverlayBinding? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Bubble Chat", NotificationManager.IMPORTANCE_LOW)
        )
        // The channel must already exist here because the notification names CHANNEL_ID;
        // setOngoing keeps the notification from being swiped away while the bubble shows.
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Bubble chat aktif")
            .setSmallIcon(R.drawable.ic_tv_server)
            .setOngoing(true)
            .build())

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val bubble = BubbleOverlayBinding.inflate(LayoutInflater.from(this))
        bubble.bubbleIcon.setOnClickListener {
            // The launcher intent returns to the running task, or starts at the licence screen.
            packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                // FLAG_ACTIVITY_NEW_TASK is required because a Service is not an activity context;
                // without it startActivity throws.
                startActivity(launch)
            }
        }
        // TYPE_APPLICATION_OVERLAY draws above other apps, and addView fails unless the app has
        // been allowed to draw over others; FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            y = 200
        }
        windowManager.addView(bubble.root, params)
        // Set only after addView returns, so onDestroy never removes a view that was never added.
        binding = bubble
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this removal the overlay window would outlive the service.
        binding?.let { windowManager.removeView(it.root) }
        binding = null
    }
}
