package com.valrolix.tvserverandroid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TemplateActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the preferences of the current test's application; Robolectric
     * starts each test with them empty, which is why the rental name is still null after the
     * refused saves.
     */
    private val prefs get() = context.getSharedPreferences("template_prefs", Context.MODE_PRIVATE)

    @get:Rule
    val env = TvAndDatabase()
    /**
     * A getter because env.tv is lateinit and is set only in the rule's before(), which runs after
     * this class is constructed.
     */
    private val tv get() = env.tv

    /**
     * setup() takes the activity through create, start, resume and becoming visible, so its views
     * and list exist when it returns.
     */
    private fun start(): TemplateActivity = Robolectric.buildActivity(TemplateActivity::class.java).setup().get()

    /**
     * Its address and port match the server TvAndDatabase starts, so whatever the activity sends
     * to online TVs is recorded by env.tv.
     */
    private fun onlineTv() = DatabaseHelper.getInstance(context)
        .insertDevice(Device(name = "TV Satu", ipAddress = "127.0.0.2", port = 1717, isOnline = true))

    /**
     * Laid out again on every call, because the rows change after adds, edits and deletes.
     */
    private fun TemplateActivity.list() = findViewById<RecyclerView>(R.id.recyclerViewTemplates).layoutNow()

    /**
     * Scans every adapter position for the holder showing exactly this name; first throws if none
     * does. Every position must already have a holder, and the test relies on the 4000-pixel-tall
     * layout from layoutNow to give them one.
     */
    private fun TemplateActivity.row(name: String): TemplateAdapter.TemplateViewHolder {
        val list = list()
        val position = (0 until list.adapter!!.itemCount).first {
            (list.findViewHolderForAdapterPosition(it) as TemplateAdapter.TemplateViewHolder).templateName.text == name
        }
        return list.findViewHolderForAdapterPosition(position) as TemplateAdapter.TemplateViewHolder
    }

    /**
     * Names in adapter order, read from the laid-out holders the same way row reads them.
     */
    private fun TemplateActivity.names() = list().let { list ->
        (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it) as TemplateAdapter.TemplateViewHolder).templateName.text.toString() }
    }

    /**
     * latestDialog throws an AssertionError when no dialog was shown, and the cast throws if the
     * latest one is not an AlertDialog.
     */
    private fun dialog() = latestDialog() as AlertDialog

    /**
     * Serves both the template form and the delete confirmation, where the positive button
     * confirms.
     */
    private fun save() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fields are fixed one at a time, so each click's error belongs to the first field still
     * invalid, and nothing may be stored until all of them pass.
     */
    @Test
    fun saveSettingsChecksEachFieldThenStoresAll() {
        val activity = start()
        val name = activity.findViewById<EditText>(R.id.etRentalName)
        val image = activity.findViewById<EditText>(R.id.etDefaultSleepImage)
        val timeout = activity.findViewById<EditText>(R.id.etIdleTimeout)
        val lock = activity.findViewById<Switch>(R.id.switchDeviceLock)
        val saveButton = activity.findViewById<Button>(R.id.btnSaveSettings)
        // With no saved settings the lock switch starts off and its label says so.
        assertEquals("OFF", activity.findViewById<TextView>(R.id.tvSwitchStatus).text)

        name.setText("")
        saveButton.performClick()
        assertEquals("Nama rental tidak boleh kosong", name.error)
        name.setText("Rental Budi")
        image.setText("")
        saveButton.performClick()
        assertEquals("URL gambar tidak boleh kosong", image.error)
        image.setText("http://127.0.0.1/sleep.png")
        // 0 and 61 sit just outside the accepted 1 to 60 minutes; the error is cleared before each
        // click, so the assertion proves that this click set it again.
        for (bad in listOf("0", "61")) {
            timeout.setText(bad)
            timeout.error = null
            saveButton.performClick()
            assertEquals("Timeout harus antara 1-60 menit", timeout.error)
        }
        // None of the refused clicks wrote the rental name.
        assertNull(prefs.getString("rental_name", null))

        timeout.setText("10")
        // The label follows the switch as soon as it changes, before any save.
        lock.isChecked = true
        assertEquals("ON", activity.findViewById<TextView>(R.id.tvSwitchStatus).text)
        // Position 1 of the type spinner is stored as "image", as the assertion below shows.
        activity.findViewById<Spinner>(R.id.spinnerDefaultTemplateType).setSelection(1)
        saveButton.performClick()
        assertEquals("Pengaturan berhasil disimpan", ShadowToast.getTextOfLatestToast())
        assertEquals("Rental Budi", prefs.getString("rental_name", null))
        assertEquals("http://127.0.0.1/sleep.png", prefs.getString("default_sleep_image", null))
        assertEquals(10, prefs.getInt("idle_timeout", 0))
        assertTrue(prefs.getBoolean("device_lock_enabled", false))
        assertEquals("image", prefs.getString("default_template_type", null))
        // With "image" saved as the default type, the system row "Welcome Image" shows this status
        // in the list after the save.
        assertEquals("SISTEM • AUTO", activity.row("Welcome Image").templateStatus.text)
    }

    /**
     * A refused add leaves the form open and the store unchanged; an edit then changes the same
     * stored template instead of adding one.
     */
    @Test
    fun addThroughTheDialogRefusesAnEmptyNameThenEditKeepsTheId() {
        val activity = start()
        activity.findViewById<Button>(R.id.btnAddTemplate).performClick()
        // Saving with the name still empty must not close the form.
        save()
        assertTrue(dialog().isShowing)
        assertEquals("Nama template tidak boleh kosong", dialog().findViewById<EditText>(R.id.etTemplateName)!!.error)
        // Still only the six templates the fresh store already holds.
        assertEquals(6, TemplateManager(context).getTemplates().size)

        // Kept in a variable so that the later isShowing check is made on this form, even if
        // another dialog appears.
        val form = dialog()
        form.findViewById<EditText>(R.id.etTemplateName)!!.setText("Promo")
        // Position 1 again means the "image" type; idling lets the selection callback run before
        // the content label is read.
        form.findViewById<Spinner>(R.id.spinnerTemplateType)!!.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("URL gambar", form.findViewById<TextView>(R.id.tvContentLabel)!!.text)
        form.findViewById<Button>(R.id.btnUploadNew)!!.performClick()
        // The form's upload button starts an activity for result with request code 1002, the same
        // code the menu's upload uses.
        assertEquals(1002, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // The URL is typed in directly rather than returned through that request.
        form.findViewById<EditText>(R.id.etTemplateContent)!!.setText("http://127.0.0.1/promo.png")
        save()
        assertFalse(form.isShowing)
        val added = TemplateManager(context).getTemplates().first { it.name == "Promo" }
        assertEquals("image", added.type)
        // Templates added here can be deleted, unlike the system ones refused in the delete test.
        assertTrue(added.isDeletable)
        // The type column shows the stored type in capitals.
        assertEquals("IMAGE", activity.row("Promo").templateType.text)

        activity.row("Promo").btnEdit.performClick()
        // Edit opens the same form, filled with the row's values.
        assertEquals("Promo", dialog().findViewById<EditText>(R.id.etTemplateName)!!.text.toString())
        dialog().findViewById<EditText>(R.id.etTemplateName)!!.setText("Promo Malam")
        save()
        // Found by id, so this proves the edit kept the id; the content is unchanged because only
        // the name was edited.
        val edited = TemplateManager(context).getTemplates().first { it.id == added.id }
        assertEquals("Promo Malam", edited.name)
        assertEquals("http://127.0.0.1/promo.png", edited.content)
        assertTrue(activity.names().contains("Promo Malam"))
    }

    @Test
    fun deleteRefusesSystemTemplatesAndRemovesCustomOnesAfterConfirmation() {
        // Added before the activity starts, so it is in the first list the activity shows; the
        // arguments are id, name, type and content.
        TemplateManager(context).addTemplate(Template("custom-1", "Diskon", "text", "Diskon 50%"))
        val activity = start()
        // "Stop Timer" is a system template, so its delete is refused with a toast.
        activity.row("Stop Timer").btnDelete.performClick()
        assertEquals("Template sistem tidak dapat dihapus, hanya bisa diedit", ShadowToast.getTextOfLatestToast())

        activity.row("Diskon").btnDelete.performClick()
        // A custom template needs confirmation first, and save clicks the confirming button.
        save()
        assertEquals("Template berhasil dihapus", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.names().contains("Diskon"))
        // Gone from the store too, not only from the list.
        assertTrue(TemplateManager(context).getTemplates().none { it.id == "custom-1" })
    }

    @Test
    fun sendGoesToEveryOnlineTvOrSaysNoneIsConnected() {
        val activity = start()
        // With no device stored, the send ends at a toast.
        activity.row("Rental Habis").btnSend.performClick()
        assertEquals("Tidak ada TV yang terhubung", ShadowToast.getTextOfLatestToast())

        onlineTv()
        DatabaseHelper.getInstance(context).insertDevice(Device(name = "Mati", ipAddress = "127.0.0.9", port = 1717, isOnline = false))
        activity.row("Rental Habis").btnSend.performClick()
        // Waited for because the send finishes off the main thread.
        waitFor("the count toast") { ShadowToast.getTextOfLatestToast() == "Template terkirim ke 1 dari 1 TV" }
        // single proves that the TV got exactly one request, with no ping before it, and that the
        // template's content travels as the text parameter.
        assertEquals("Waktu Habis\nTerima kasih telah bermain", tv.requests().single().params()["text"])
    }

    @Test
    fun testButtonSendsTheDefaultTemplate() {
        onlineTv()
        val activity = start()
        activity.findViewById<Button>(R.id.btnTestTemplate).performClick()
        waitFor("the default template at the TV") { tv.paths().contains("/text") }
        assertEquals("Selamat datang di Rental PS\nSilakan pilih game favorit Anda!", tv.requests().single().params()["text"])
    }

    // Instrumented so that the manager's wall clock follows the looper's clock.
    @Test
    @Config(instrumentedPackages = ["com.valrolix.tvserverandroid"])
    fun idleTimeoutSendsTheDefaultTemplateToOnlineTvsWhenDeviceLockIsOn() {
        // A one-minute timeout with the lock on and the image type; commit writes synchronously,
        // so the activity finds these settings when it starts.
        onlineTv()
        prefs.edit().putInt("idle_timeout", 1).putBoolean("device_lock_enabled", true)
            .putString("default_template_type", "image").putString("default_sleep_image", "http://127.0.0.1/idle.png").commit()
        start()
        // Half the timeout passes on the looper's clock; the short real sleep gives a send on
        // another thread time to arrive, so the empty list shows that none was made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(300)
        assertTrue(tv.requests().isEmpty())
        // 30 plus 31 seconds passes the 60-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor("the idle template") { tv.paths().contains("/image") }
        // The idle send carries default_sleep_image as the url parameter of /image.
        assertEquals("http://127.0.0.1/idle.png", tv.requests().single().params()["url"])
    }

    @Test
    fun menuPicksFromTheGalleryOrUploadsIntoTheSleepImageField() {
        val activity = start()
        // The gallery opens for result with code 1001, in selection mode.
        shadowOf(activity).clickMenuItem(R.id.action_s3_gallery)
        val galleryRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, galleryRequest.requestCode)
        assertTrue(galleryRequest.intent.getBooleanExtra(S3ImageGalleryActivity.EXTRA_SELECTION_MODE, false))
        // An OK result that carries the selected URL fills the sleep image field.
        shadowOf(activity).receiveResult(galleryRequest.intent, Activity.RESULT_OK,
            Intent().putExtra(S3ImageGalleryActivity.EXTRA_SELECTED_IMAGE_URL, "http://127.0.0.1/b/picked.png"))
        assertEquals("http://127.0.0.1/b/picked.png", activity.findViewById<EditText>(R.id.etDefaultSleepImage).text.toString())

        // Upload uses code 1002 and starts ImageUploadActivity; the URL it returns fills the same
        // field.
        shadowOf(activity).clickMenuItem(R.id.action_upload_image)
        val uploadRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1002, uploadRequest.requestCode)
        assertEquals(ImageUploadActivity::class.java.name, uploadRequest.intent.component!!.className)
        shadowOf(activity).receiveResult(uploadRequest.intent, Activity.RESULT_OK,
            Intent().putExtra(ImageUploadActivity.EXTRA_UPLOADED_URL, "http://127.0.0.1/b/new.png"))
        assertEquals("http://127.0.0.1/b/new.png", activity.findViewById<EditText>(R.id.etDefaultSleepImage).text.toString())
    }
}
