/*
 * Runs HomeActivity under Robolectric with the env rule's TV and the DatabaseHelper singleton,
 * acts through the UI as a user would, and then checks stored rows, the shown cards and the
 * requests the TV received. Much of the activity's work finishes after a click returns, including
 * pings, database writes and a repeating monitor loop. For that reason the tests wait on
 * conditions with waitFor instead of asserting at once, and idle the main looper wherever posted
 * or delayed work has to run. Helpers insert devices, start the activity, fetch a bound card and
 * confirm the latest dialog.
 */
package com.valrolix.tvserverandroid

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import tvstandin.TvStandIn

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @get:Rule
    val env = TvAndDatabase()
    /**
     * tv and db are getters, so each read goes through the current rule and the current singleton.
     */
    private val tv get() = env.tv

    private val db get() = DatabaseHelper.getInstance(context)

    private fun addStoredDevice(device: Device = Device(name = "TV Satu", ipAddress = "127.0.0.2", port = 1717, isOnline = true)): Device {
        // The row is read back so that the returned Device carries the id the insert assigned.
        val id = db.insertDevice(device)
        return db.getAllDevices().first { it.id == id }
    }

    private fun runningTimer(minutes: Int = 60, countdown: Boolean = true): Device {
        val device = addStoredDevice()
        // The start time one minute in the past makes a running 60-minute timer with 60 s already
        // elapsed, which the pause test relies on.
        db.updateDeviceTimer(device.id, minutes, System.currentTimeMillis() - 60_000, true, countdown)
        // first() assumes that this is the only stored device.
        return db.getAllDevices().first()
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the grid is
     * attached and can lay out.
     */
    private fun startHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun HomeActivity.grid(): RecyclerView = findViewById<RecyclerView>(R.id.recyclerViewDevices).layoutNow()

    private fun HomeActivity.card(position: Int = 0): DeviceAdapter.DeviceViewHolder {
        // A view holder exists only once the adapter has bound that position, so reading it early
        // would return null.
        waitFor("card $position") { grid().findViewHolderForAdapterPosition(position) != null }
        return grid().findViewHolderForAdapterPosition(position) as DeviceAdapter.DeviceViewHolder
    }

    private fun stored(id: Long) = db.getAllDevices().first { it.id == id }

    private fun positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the work the click posted to the main thread before the test reads any
        // results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The card's screen area colour reflects the online flag: holo green when online, holo red
     * when offline, as the asserts below expect.
     */
    private fun screenColor(holder: DeviceAdapter.DeviceViewHolder) = (holder.tvScreenArea.background as ColorDrawable).color

    @Test
    fun homeShowsTitleTwoColumnGridFromDatabaseAndMenu() {
        addStoredDevice()
        val activity = startHome()
        assertEquals("Aplikasi Rental PS", activity.supportActionBar?.title)
        assertEquals(2, (activity.grid().layoutManager as GridLayoutManager).spanCount)
        assertEquals("TV Satu", activity.card().deviceName.text)
        // A fresh MenuBuilder filled by onCreateOptionsMenu exposes the titles in declaration
        // order.
        val menu = androidx.appcompat.view.menu.MenuBuilder(activity).also { activity.onCreateOptionsMenu(it) }
        assertEquals(listOf("Refresh", "Scan network", "Template Manager", "Settings"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun addDeviceRefusesEmptyFieldsThenStoresAndShowsOnlineState() {
        val activity = startHome()
        activity.findViewById<View>(R.id.fabAddDevice).performClick()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("1717", dialog.findViewById<EditText>(R.id.etDevicePort).text.toString())
        // Confirming with the name and IP empty must toast and store nothing, even though the port
        // is prefilled.
        positive()
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast())
        assertTrue(db.getAllDevices().isEmpty())

        activity.findViewById<View>(R.id.fabAddDevice).performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.etDeviceName).setText("Online TV")
        dialog.findViewById<EditText>(R.id.etDeviceIp).setText("127.0.0.2")
        positive()
        activity.findViewById<View>(R.id.fabAddDevice).performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.etDeviceName).setText("Offline TV")
        dialog.findViewById<EditText>(R.id.etDeviceIp).setText("127.0.0.9")
        positive()

        waitFor("both devices in the grid") { activity.grid().adapter!!.itemCount == 2 }
        assertEquals("Device added successfully", ShadowToast.getTextOfLatestToast())
        val online = db.getAllDevices().first { it.name == "Online TV" }
        assertTrue(online.isOnline)
        assertFalse(db.getAllDevices().first { it.name == "Offline TV" }.isOnline)
        assertTrue(tv.paths().contains("/ping"))
        // Colours are keyed by device name, so the check does not depend on the order of the two
        // cards.
        val colors = (0..1).associate { activity.card(it).deviceName.text.toString() to screenColor(activity.card(it)) }
        assertEquals(context.getColor(android.R.color.holo_green_light), colors["Online TV"])
        assertEquals(context.getColor(android.R.color.holo_red_light), colors["Offline TV"])
    }

    @Test
    fun longPressEditsTheDevice() {
        val device = addStoredDevice()
        val activity = startHome()
        activity.card().tvScreenArea.performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("TV Satu", dialog.findViewById<EditText>(R.id.etDeviceName).text.toString())
        dialog.findViewById<EditText>(R.id.etDeviceName).setText("TV Ruang 2")
        positive()
        // The first wait covers the database write, and the next covers the card being rebound
        // with the new name.
        waitFor("the stored edit") { stored(device.id).name == "TV Ruang 2" }
        waitFor("the shown edit") { activity.card().deviceName.text == "TV Ruang 2" }
        assertEquals("Device updated successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun optionsDeleteAfterConfirmationAndAFailedDeleteIsReported() {
        addStoredDevice()
        val activity = startHome()
        activity.card().tvScreenArea.performClick()
        // Item 6 of the card's options list is deletion, as the confirmation title below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6)
        assertEquals("Delete Device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        positive()
        waitFor("the empty grid") { db.getAllDevices().isEmpty() && activity.grid().adapter!!.itemCount == 0 }
        assertEquals("Device deleted successfully", ShadowToast.getTextOfLatestToast())

        // A second screen still shows a device whose row is already gone.
        val gone = addStoredDevice()
        val stale = startHome()
        stale.card().tvScreenArea.performClick()
        // The row disappears between opening the options and confirming, so the delete finds
        // nothing and the activity reports a failure.
        db.deleteDevice(gone.id)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6)
        positive()
        waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() == "Failed to delete device" }
    }

    @Test
    fun optionsRentalNameIsStoredAndUsedByTheIdleText() {
        val device = addStoredDevice()
        context.getSharedPreferences("template_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("device_lock_enabled", true).commit()
        val activity = startHome()
        activity.card().tvScreenArea.performClick()
        // Item 5 opens the rental-name input.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5)
        val field = ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.etDeviceName)
        assertEquals("Enter rental name (e.g., PS1, PS2, etc.)", field.hint)
        field.setText("PS-7")
        positive()
        waitFor("the stored rental name") { stored(device.id).rentalName == "PS-7" }
        waitFor("the rental name toast") { ShadowToast.getTextOfLatestToast() == "Rental name updated successfully" }
        // The monitor loop sends the idle text once per stopped timer; a stopped timer sends it again.
        activity.card().btnStartTimer.performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.etTimerMinutes).setText("30")
        positive()
        waitFor("the running timer") { stored(device.id).timerIsActive }
        // Two seconds of looper time let the monitor loop tick while the timer runs, before it is
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        activity.card().btnToggleTimer.performClick()
        positive()
        waitFor("the idle text with the rental name") {
            // Each check advances looper time by 500 ms so that delayed monitor ticks fire.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
            tv.requests().any { it.method() == "POST" && JSONObject(it.body()).getString("text") == "PS-7" }
        }
    }

    @Test
    fun optionsSendTextImageSleepAndRemoveReachTheTv() {
        addStoredDevice()
        val activity = startHome()
        // Tapping the card opens the options list and picks an index; options that take input get
        // their text typed into the dialog's single EditText and confirmed.
        fun option(index: Int, input: String? = null) {
            activity.card().tvScreenArea.performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
            if (input != null) {
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                (shadowOf(dialog).view as EditText).setText(input)
                positive()
            }
        }
        option(1, "Es teh & kopi")
        // The ?, & and # must arrive intact as a single url parameter, which holds only if the
        // activity encodes the value.
        option(0, "http://127.0.0.1/a.png?w=1&h=2#x")
        option(2)
        option(3)
        // GETs other than /ping are counted with at least four, since the order in which the
        // commands arrive is not fixed.
        waitFor("four commands") { tv.requests().count { it.path() != "/ping" && it.method() == "GET" } >= 4 }
        val got = tv.requests().filter { it.method() == "GET" }
        assertEquals("Es teh & kopi", got.first { it.path() == "/text" }.params()["text"])
        assertEquals("http://127.0.0.1/a.png?w=1&h=2#x", got.first { it.path() == "/image" }.params()["url"])
        assertTrue(tv.paths().containsAll(listOf("/sleep", "/remove")))
    }

    @Test
    fun startTimerRefusesZeroThenStoresShowsUnlocksAndStartsService() {
        val device = addStoredDevice()
        val activity = startHome()
        activity.card().btnStartTimer.performClick()
        // With both time fields empty, the start is refused with a toast.
        positive()
        assertEquals("Masukkan waktu yang valid (jam atau menit)", ShadowToast.getTextOfLatestToast())

        activity.card().btnStartTimer.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // 1 hour and 15 minutes are stored as 75 minutes.
        dialog.findViewById<EditText>(R.id.etTimerHours).setText("1")
        dialog.findViewById<EditText>(R.id.etTimerMinutes).setText("15")
        positive()
        assertEquals("Timer 1j 15m dimulai untuk TV Satu", ShadowToast.getTextOfLatestToast())
        waitFor("the stored timer") { stored(device.id).timerIsActive }
        assertEquals(75, stored(device.id).timerDurationMinutes)
        waitFor("the shown timer") { activity.card().timerDisplay.visibility == View.VISIBLE }
        // Starting a timer also sends /remove to the TV.
        waitFor("/remove at the TV") { tv.paths().contains("/remove") }
        waitFor("the timer service") {
            // peek leaves the recorded intent in the queue, unlike nextStartedService.
            shadowOf(activity.application).peekNextStartedService()?.component?.className == TimerBackgroundService::class.java.name
        }
    }

    @Test
    fun stopTimerAfterConfirmationStoresHidesSendsStopTextAndStopsService() {
        val device = runningTimer()
        val activity = startHome()
        // A timer that is already running at startup makes the activity start the service; this
        // wait consumes that record.
        waitFor("the timer service start") { shadowOf(activity.application).nextStartedService != null }
        activity.card().btnToggleTimer.performClick()
        assertEquals("Stop Timer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        positive()
        waitFor("the stored stop") { !stored(device.id).timerIsActive }
        waitFor("the hidden timer") { activity.card().timerDisplay.visibility == View.GONE }
        assertEquals("Timer dihentikan untuk TV Satu", ShadowToast.getTextOfLatestToast())
        waitFor("the stop text at the TV") {
            tv.requests().any { it.method() == "POST" && JSONObject(it.body()).getString("text") == "Rental Sudah habis\nSilakan datang kembali" }
        }
        waitFor("the timer service stop") {
            shadowOf(activity.application).nextStoppedService?.component?.className == TimerBackgroundService::class.java.name
        }
    }

    @Test
    fun longPressOnStopTogglesTheDirection() {
        val device = runningTimer(countdown = true)
        val activity = startHome()
        // A long press flips the direction from countdown to counting up while the timer keeps
        // running, and the drag handle turns orange to show it.
        activity.card().btnToggleTimer.performLongClick()
        assertEquals("Timer TV Satu diubah ke maju", ShadowToast.getTextOfLatestToast())
        waitFor("the stored direction") { !stored(device.id).timerIsCountdown }
        assertTrue(stored(device.id).timerIsActive)
        waitFor("the shown direction") {
            (activity.card().dragHandle.background as ColorDrawable).color == context.getColor(android.R.color.holo_orange_light)
        }
    }

    @Test
    fun pauseFreezesTellsTheTvAndResumeContinuesFromTheFrozenTime() {
        val device = runningTimer()
        val activity = startHome()
        activity.card().btnPauseTimer.performClick()
        waitFor("the stored pause") { stored(device.id).timerIsPaused }
        val frozen = stored(device.id).timerPausedTime
        // The timer started 60 s ago, so the frozen elapsed time is 60 000 ms plus the delay
        // before the pause.
        assertTrue(frozen in 60_000..70_000)
        waitFor("the paused display") { activity.card().timerDisplay.text.startsWith("⏸") }
        waitFor("the pause text at the TV") {
            tv.requests().any { it.method() == "POST" && JSONObject(it.body()).getString("text") == "Rental Sedang Berhenti\nTimer dijeda sementara" }
        }

        // A real 1.5 s pause, which must not count towards the elapsed time.
        Thread.sleep(1500)
        activity.card().btnPauseTimer.performClick()
        waitFor("the stored resume") { !stored(device.id).timerIsPaused }
        val elapsed = System.currentTimeMillis() - stored(device.id).timerStartTime
        // Resume moves the start time forward by the paused span: frozen at 61 000 ms, the new
        // start is now minus 61 000 ms, so the elapsed time stays within a second of the frozen
        // value.
        assertTrue("elapsed $elapsed resumes from $frozen", elapsed in frozen..frozen + 1000)
        waitFor("/remove at the TV") { tv.paths().contains("/remove") }
        waitFor("the running display") { !activity.card().timerDisplay.text.startsWith("⏸") }
    }

    @Test
    fun resetRestartsFromNowAfterConfirmation() {
        val device = runningTimer()
        // The timer is paused before startup, so the reset must also clear the pause.
        db.pauseDeviceTimer(device.id)
        val activity = startHome()
        activity.card().btnResetTimer.performClick()
        assertEquals("Reset Timer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        val before = System.currentTimeMillis()
        positive()
        waitFor("the stored restart") { stored(device.id).timerStartTime >= before }
        val after = stored(device.id)
        assertTrue(after.timerIsActive && !after.timerIsPaused && after.timerDurationMinutes == 60)
        assertEquals("Timer direset untuk TV Satu", ShadowToast.getTextOfLatestToast())
        // A fresh 60-minute countdown shows 01:00:00, or 00:59:59 if a second has already passed.
        waitFor("the shown restart") { activity.card().timerDisplay.text.toString() in listOf("00:59:59", "01:00:00") }
    }

    @Test
    fun refreshStoresAndShowsOnlineFlags() {
        // Both stored flags start opposite to the reachability they will have, so the refresh must
        // change each of them.
        val online = addStoredDevice(Device(name = "A", ipAddress = "127.0.0.2", port = 1717, isOnline = false))
        val offline = addStoredDevice(Device(name = "B", ipAddress = "127.0.0.9", port = 1717, isOnline = true))
        // A TV on a port of its own is probed on that port
        val ownPort = TvStandIn.start("127.0.0.3", 1719)
        val onOwnPort = addStoredDevice(Device(name = "C", ipAddress = "127.0.0.3", port = 1719, isOnline = false))
        val activity = startHome()
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        waitFor("the stored flags") { stored(online.id).isOnline && !stored(offline.id).isOnline && stored(onOwnPort.id).isOnline }
        ownPort.stop()
        // Cards keep insertion order: card 0 is A and card 1 is B.
        waitFor("the shown flags") { screenColor(activity.card(0)) == context.getColor(android.R.color.holo_green_light) }
        assertEquals(context.getColor(android.R.color.holo_red_light), screenColor(activity.card(1)))
        assertEquals("Devices refreshed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanAddsTheTvsOfTheConfiguredPrefix() {
        val second = TvStandIn.start("127.0.0.3", 1717)
        try {
            context.getSharedPreferences("TVServerSettings", Context.MODE_PRIVATE).edit()
                .putString("scan_network_prefix", "127.0.0.").commit()
            val activity = startHome()
            shadowOf(activity).clickMenuItem(R.id.action_scan_network)
            // Scanning a whole prefix can take long, hence the 60 s limit.
            waitFor("the found TVs", 60_000) { activity.grid().adapter!!.itemCount == 2 }
            assertEquals(listOf("127.0.0.2", "127.0.0.3"), db.getAllDevices().map { it.ipAddress })
            assertTrue(db.getAllDevices().all { it.isOnline && it.port == 1717 })
            assertEquals("Found 2 devices", ShadowToast.getTextOfLatestToast())
        } finally {
            // Stopped in finally so that a failed assert does not leave the second TV running for
            // later tests.
            second.stop()
        }
    }

    @Test
    fun dragByTheHandleReordersAndTheOrderSurvivesAnEditAndAReload() {
        // In the two-column grid, A and B form the first row and C sits under A.
        listOf("A", "B", "C").forEach { addStoredDevice(Device(name = it, ipAddress = "127.0.0.2", port = 1717)) }
        val activity = startHome()
        val grid = activity.grid()
        val handle = activity.card(0).dragHandle
        val target = activity.card(2).itemView
        // A finger goes down on card A's handle, moves past card C (the row below) and lifts.
        val at = android.graphics.Rect(0, 0, handle.width, handle.height).also { grid.offsetDescendantRectToMyCoords(handle, it) }
        val x = at.exactCenterX()
        val y = at.exactCenterY()
        // dy runs from A's top to C's bottom, so the finger ends past C.
        val dy = (target.bottom - activity.card(0).itemView.top).toFloat()
        fun touch(action: Int, moveY: Float) {
            val event = android.view.MotionEvent.obtain(0, 0, action, x, y + moveY, 0)
            grid.dispatchTouchEvent(event)
            event.recycle()
        }
        touch(android.view.MotionEvent.ACTION_DOWN, 0f)
        // Ten moves with a layout after each let ItemTouchHelper find each swap in turn; A ends in
        // C's slot, giving B, C, A.
        for (step in 1..10) {
            touch(android.view.MotionEvent.ACTION_MOVE, dy * step / 10)
            grid.layoutNow()
        }
        touch(android.view.MotionEvent.ACTION_UP, dy)
        waitFor("the stored order") {
            // Idling lets the drop animation finish, after which clearView calls onDragFinished
            // and the order is saved.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            db.getAllDevices().map { it.name } == listOf("B", "C", "A")
        }
        // An edit after the drag writes the device's copy back: it must carry the new order. The
        // monitor loop's next tick rebinds the cards with the adapter's copies.
        val tick = System.currentTimeMillis() + 1500
        // Waits at least 1.5 s of real time while idling, so that at least one monitor tick
        // rebinds the cards.
        waitFor("a monitor tick") {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
            System.currentTimeMillis() > tick
        }
        activity.card(0).tvScreenArea.performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.etDeviceName).setText("B2")
        positive()
        waitFor("the stored edit") { db.getAllDevices().map { it.name } == listOf("B2", "C", "A") }

        // A new activity reads the order only from the database, which proves the order was
        // persisted.
        val reloaded = startHome()
        waitFor("the reloaded order") { (0..2).map { reloaded.card(it).deviceName.text } == listOf("B2", "C", "A") }
    }

    @Test
    fun monitorLoopSendsIdleTextAndLockTemplateWithDeviceLockOn() {
        // The rental name "PS-1" is what the idle text must carry.
        addStoredDevice(Device(name = "TV Satu", ipAddress = "127.0.0.2", port = 1717, isOnline = true, rentalName = "PS-1"))
        context.getSharedPreferences("template_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("device_lock_enabled", true).commit()
        startHome()
        waitFor("the idle text") {
            tv.requests().any { it.method() == "POST" && JSONObject(it.body()).getString("text") == "PS-1" }
        }
        waitFor("the lock template") {
            // With device lock on, the monitor loop also sends the lock template's text as a /text
            // GET.
            tv.requests().any { it.path() == "/text" && it.params()["text"]?.startsWith("Selamat datang di Rental PS") == true }
        }
    }
}
