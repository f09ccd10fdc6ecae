package com.valrolix.tvserverandroid

import android.content.Context
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The remote screen, started directly (its licence check stays in force and sends an unlicensed run away). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val env = TvAndDatabase()
    /**
     * This is a getter, so it always reads the current rule's `tv` rather than holding a copy.
     */
    private val tv get() = env.tv

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    private fun MainActivity.connect(ip: String) {
        findViewById<EditText>(R.id.etTvIp).setText(ip)
        click(R.id.btnConnect)
        // The connect button is disabled while the probe runs, so the test uses its re-enabling as
        // the sign that the probe is done.
        waitFor("the probe") { findViewById<Button>(R.id.btnConnect).isEnabled }
    }

    @Test
    fun withoutLicenceTheScreenGoesToTheLicenceScreen() {
        val activity = start()
        // Without a licence the screen launches the licence screen and finishes itself. The
        // activity log still records the reason.
        assertEquals(LicenseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(activity.findViewById<TextView>(R.id.tvActivityLog).text.contains("Invalid license detected"))
    }

    @Test
    fun connectRefusesEmptyIpFailsWithoutTvAndConnectsToTheTv() {
        val activity = start()
        // An empty address is refused with a toast before any probe starts.
        activity.connect("")
        assertEquals("Please enter TV IP address", ShadowToast.getTextOfLatestToast())
        activity.connect("127.0.0.9")
        // The address that does not answer leaves the status at "Connection failed". The answering
        // one then shows its address and port 1717.
        assertEquals("Connection failed", activity.findViewById<TextView>(R.id.tvConnectionStatus).text)
        activity.connect("127.0.0.2")
        assertEquals("Connected to 127.0.0.2:1717", activity.findViewById<TextView>(R.id.tvConnectionStatus).text)
    }

    @Test
    fun commandsAreRefusedBeforeConnectThenReachTheTv() {
        val activity = start()
        // Sleep is refused while not connected. The empty text and image fields are refused even
        // before connecting.
        activity.click(R.id.btnSleep)
        assertEquals("Please connect to TV first", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.btnSendText)
        assertEquals("Please enter text message", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.btnSendImage)
        assertEquals("Please enter image URL", ShadowToast.getTextOfLatestToast())

        activity.connect("127.0.0.2")
        activity.findViewById<EditText>(R.id.etTextMessage).setText("Halo TV")
        activity.click(R.id.btnSendText)
        activity.findViewById<EditText>(R.id.etImageUrl).setText("http://127.0.0.1/x.png")
        activity.click(R.id.btnSendImage)
        listOf(R.id.btnTimer, R.id.btnSleep, R.id.btnRemove, R.id.btnWakeup).forEach { activity.click(it) }
        val expected = listOf("/text", "/image", "/timer", "/sleep", "/remove", "/wakeup")
        // Commands run concurrently and can arrive in any order, so the check uses `containsAll`
        // rather than comparing an ordered list.
        waitFor("every command at the TV") { tv.paths().containsAll(expected) }
        val requests = tv.requests()
        assertEquals("Halo TV", requests.first { it.path() == "/text" }.params()["text"])
        assertEquals("http://127.0.0.1/x.png", requests.first { it.path() == "/image" }.params()["url"])
        // The timer button always sends a fixed 30-second duration with its own caption.
        assertEquals(mapOf("duration" to "30s", "text" to "Timer 30 detik"), requests.first { it.path() == "/timer" }.params())
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "Command sent" }
    }

    @Test
    fun backgroundSettingsOpenTheirScreensAndTheAutoStartSwitchIsStored() {
        val activity = start()
        // `start()` may already have queued the licence screen. Clearing the queue makes the next
        // read return the activity started by the click.
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<Switch>(R.id.switchAutoStart).isChecked = true
        // Setting `isChecked` fires the switch's listener, which stores the flag straight away in
        // the `TVServerSettings` preferences.
        assertTrue(activity.getSharedPreferences("TVServerSettings", Context.MODE_PRIVATE).getBoolean("auto_start_enabled", false))
        activity.click(R.id.btnAppSettings)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.click(R.id.btnBackgroundPermission)
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.click(R.id.btnBatteryOptimization)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun bubbleAsksForTheOverlayPermissionThenStartsTheBubbleService() {
        val activity = start()
        // Without the overlay permission the button only explains why it is needed, in a dialog.
        ShadowSettings.setCanDrawOverlays(false)
        activity.click(R.id.btnBubbleOverlay)
        assertTrue(latestDialog().message().startsWith("To enable bubble chat"))

        ShadowSettings.setCanDrawOverlays(true)
        activity.click(R.id.btnBubbleOverlay)
        // The bubble service is started through the application, so it is looked up on the
        // application's shadow rather than the activity's.
        assertEquals(BubbleOverlayService::class.java.name,
            shadowOf(activity.application).nextStartedService.component!!.className)
    }

    @Test
    fun backToHomeOpensTheHomeScreen() {
        val activity = start()
        // The queue is cleared for the same reason as above, so the home screen is the next
        // started activity.
        shadowOf(activity).clearNextStartedActivities()
        activity.click(R.id.btnBackToHome)
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
