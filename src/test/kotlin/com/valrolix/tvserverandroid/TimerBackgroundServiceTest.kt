/*
 * Robolectric tests of how TimerBackgroundService reacts to timers stored in DatabaseHelper: the
 * five-minute warning, the finish, count-up timers and the lockscreen notification that lists
 * running timers. Each timer sits on a device pointing at the TvStandIn server, so the service's
 * TV requests are recorded by env.tv. nextPass moves the main looper on by one second, which the
 * tests use to drive the service's checks. A short real sleep after passes lets sends on other
 * threads arrive before a negative assertion.
 */
package com.valrolix.tvserverandroid

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerBackgroundServiceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val db get() = DatabaseHelper.getInstance(context)
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @get:Rule
    val env = TvAndDatabase()
    private val tv get() = env.tv

    /** A timer of [minutes] that started [elapsedMs] ago. */
    private fun timer(name: String, minutes: Int, elapsedMs: Long, countdown: Boolean = true): Long {
        val id = db.insertDevice(Device(name = name, ipAddress = "127.0.0.2", port = 1717, isOnline = true))
        // After the id come the minutes, the start time, active and countdown.
        db.updateDeviceTimer(id, minutes, System.currentTimeMillis() - elapsedMs, true, countdown)
        return id
    }

    /**
     * Creates the service, then sends one start command with flags 0 and start id 1.
     */
    private fun startService() = Robolectric.buildService(TimerBackgroundService::class.java).create().startCommand(0, 1)

    private fun nextPass() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))


    @Test
    fun fiveMinutesLeftWarnsTheTvAndNotifies() {
        // Five and a half minutes remain, which the warning reports as 5m.
        val id = timer("TV Satu", minutes = 10, elapsedMs = 270_000)
        // A second start command while the service runs keeps a single monitoring loop
        val controller = startService().startCommand(0, 2)
        val service = controller.get()
        assertEquals("Timer Service", shadowOf(service).lastForegroundNotification.extras.getString(NotificationCompat.EXTRA_TITLE))
        waitFor("the warning at the TV") { tv.paths().contains("/timer") }
        val warning = tv.requests().first { it.path() == "/timer" }
        assertEquals("5m", warning.params()["duration"])
        assertEquals("5m Waktu rental akan segera habis", warning.params()["text"])
        waitFor("the warning notification") {
            notifications.any { it.extras.getString(NotificationCompat.EXTRA_TITLE) == "⚠️ Peringatan Timer - TV Satu" }
        }
        nextPass()
        Thread.sleep(300)
        nextPass()
        // Two more passes must not repeat the warning for the same timer.
        assertEquals("the warning goes once", 1, tv.paths().count { it == "/timer" })

        // A reset puts the timer above the window, so it is warned again when it comes back in
        db.updateDeviceTimer(id, 10, System.currentTimeMillis(), true, true)
        repeat(3) { nextPass(); Thread.sleep(300) }
        db.updateDeviceTimer(id, 10, System.currentTimeMillis() - 270_000, true, true)
        // nextPass runs inside the wait, so the service keeps checking while real time goes by.
        waitFor("the second warning") { nextPass(); tv.paths().count { it == "/timer" } == 2 }

        // Once the service is gone no loop of it is left to finish a timer
        controller.destroy()
        // 601 s of a 600 s timer is already over, yet no finished text may come once the service
        // is destroyed.
        timer("TV Dua", minutes = 10, elapsedMs = 601_000)
        repeat(3) { nextPass(); Thread.sleep(300) }
        assertFalse(tv.paths().contains("/text"))
    }

    @Test
    fun timeUpSendsTheFinishedTextStoresStoppedAndNotifies() {
        // 601000 ms into a 10-minute timer means it ended one second ago.
        val id = timer("TV Satu", minutes = 10, elapsedMs = 601_000)
        startService()
        waitFor("the finished text at the TV") { tv.paths().contains("/text") }
        assertEquals("Waktu Habis\nTerima kasih telah bermain", tv.requests().first { it.path() == "/text" }.params()["text"])
        waitFor("the stored stop") { !db.getAllDevices().first { it.id == id }.timerIsActive }
        waitFor("the finished notification") {
            notifications.any { it.extras.getString(NotificationCompat.EXTRA_TITLE) == "🔴 Timer Selesai - TV Satu" }
        }
        // A timer already past its end gets the finished text but no five-minute warning.
        assertFalse(tv.paths().contains("/timer"))
    }

    @Test
    fun countUpTimerFinishesWhenItsDurationIsReached() {
        // A count-up timer of one minute, 61 s in, also ends once its duration has passed.
        val id = timer("TV Maju", minutes = 1, elapsedMs = 61_000, countdown = false)
        startService()
        waitFor("the stored stop") { !db.getAllDevices().first { it.id == id }.timerIsActive }
        assertTrue(tv.paths().contains("/text"))
    }

    @Test
    fun lockscreenNotificationListsRunningTimersAndGoesWhenNoneRuns() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The running-timer notification is looked up by id 9999, which gives null once it is
        // removed.
        fun lockscreen() = shadowOf(manager).getNotification(9999)
        val first = timer("TV Satu", minutes = 60, elapsedMs = 0)
        startService()
        waitFor("the one-timer notification") {
            lockscreen()?.extras?.getString(NotificationCompat.EXTRA_TEXT)?.let {
                // Started a moment ago, so less than 60 full minutes remain and the text starts at
                // 59m.
                it.startsWith("TV Satu: 59m") && it.endsWith("tersisa")
            } == true
        }
        assertEquals("⏰ Timer Aktif", lockscreen()!!.extras.getString(NotificationCompat.EXTRA_TITLE))

        // A count-up timer with nothing elapsed shows 0m. With two timers the short text becomes a
        // count, and the big text holds one line per timer, marked 🔴 for the countdown and 🟢 for
        // the count-up.
        val second = timer("TV Dua", minutes = 30, elapsedMs = 0, countdown = false)
        waitFor("the two-timer notification") {
            nextPass()
            lockscreen()?.extras?.getString(NotificationCompat.EXTRA_TEXT) == "2 timer aktif"
        }
        val lines = lockscreen()!!.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString().lines()
        assertTrue(lines[0].startsWith("🔴 TV Satu: 59m") && lines[1].startsWith("🟢 TV Dua: 0m"))

        // Marking both inactive leaves no running timer, so the notification goes.
        listOf(first, second).forEach { db.updateDeviceTimer(it, 0, 0, false, true) }
        waitFor("the notification removed") {
            nextPass()
            lockscreen() == null
        }
    }
}
