/*
 * Tests image upload and the gallery against a real S3 endpoint, S3Proxy, which runs in a child
 * JVM shared by the whole class. Before each test the `s3_settings` preferences are pointed at
 * that process with a fresh bucket. `upload()` goes through picking and uploading in
 * `ImageUploadActivity` and returns the URL the activity hands back. `gallery()` opens
 * `S3ImageGalleryActivity`. The tests check the bucket by plain HTTP download, the local list
 * through `S3ImageManager`, and the grid's view holders.
 */
package com.valrolix.tvserverandroid

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Upload and gallery against S3Proxy (stubs/s3), started as a process on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class S3ImagesTest {

    /**
     * The process and its port live in the companion object, so every test in the class shares one
     * S3Proxy run.
     */
    companion object {
        private lateinit var s3: Process
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startS3() {
            // Binding port 0 lets the OS choose an unused port. The socket is closed at once, so
            // S3Proxy can bind that port itself.
            port = ServerSocket(0).use { it.localPort }
            val conf = File.createTempFile("s3proxy", ".conf")
            // A temporary copy of the config is made with the fixed endpoint replaced by the
            // chosen port, so the checked-in file stays unchanged.
            conf.writeText(File("stubs/s3/s3proxy.conf").readText()
                .replace("http://127.0.0.1:18090", "http://127.0.0.1:$port"))
            // S3Proxy runs on the same Java runtime as the tests, with the jar path taken from the
            // `s3proxy.jar` system property. Its output and errors both go to one log file.
            s3 = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-jar",
                System.getProperty("s3proxy.jar"), "--properties", conf.path)
                .redirectErrorStream(true).redirectOutput(File("target/s3proxy/test.log")).start()
            // The loop polls every 200 ms for up to 60 s. Any HTTP status counts as started,
            // because `responseCode` fails only when there is no answer. The loop stops early if
            // the process has died.
            val end = System.currentTimeMillis() + 60_000
            while (runCatching { (URL("http://127.0.0.1:$port/").openConnection() as HttpURLConnection).responseCode }.isFailure) {
                check(s3.isAlive && System.currentTimeMillis() < end) { "S3Proxy did not start" }
                Thread.sleep(200)
            }
        }

        @AfterClass
        @JvmStatic
        fun stopS3() = s3.destroy()
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    // A 1x1 PNG.
    private val png = java.util.Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==")

    // Each test has a bucket of its own.
    @Before
    fun pointTheAppAtTheLocalS3() {
        // `commit()` writes synchronously, so the activity built right after reads these values.
        // The nanoTime suffix keeps each test's bucket empty at the start.
        context.getSharedPreferences("s3_settings", Context.MODE_PRIVATE).edit()
            .putString("endpoint", "http://127.0.0.1:$port").putString("bucket", "test-${System.nanoTime()}")
            .putString("access_key", "local-identity").putString("secret_key", "local-credential").commit()
    }

    /**
     * The body is read only on a 200 response. For any other status the body is null and only the
     * code matters.
     */
    private fun download(url: String): Pair<Int, ByteArray?> = (URL(url).openConnection() as HttpURLConnection).let {
        it.responseCode to (if (it.responseCode == 200) it.inputStream.readBytes() else null)
    }

    private fun upload(): String {
        val activity = Robolectric.buildActivity(ImageUploadActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnSelectImage).performClick()
        // Robolectric records the picker intent without launching anything, and the test supplies
        // the chosen file itself.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val file = File(context.cacheDir, "pick.png").apply { writeBytes(png) }
        // This delivers the result as if the picker had returned a file URI to the cached PNG.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        activity.findViewById<View>(R.id.btnUpload).performClick()
        // The upload runs in the background, so the progress bar is visible right after the click.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        waitFor("the upload", 30_000) { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // On success the activity finishes with `RESULT_OK` and puts the object URL in the
        // `uploaded_url` extra.
        return shadowOf(activity).resultIntent.getStringExtra("uploaded_url")!!
    }

    private fun gallery(intent: Intent = Intent(context, S3ImageGalleryActivity::class.java)) =
        Robolectric.buildActivity(S3ImageGalleryActivity::class.java, intent).setup().get()

    private fun S3ImageGalleryActivity.grid() = findViewById<RecyclerView>(R.id.recyclerViewImages).layoutNow()

    /**
     * `findViewHolderForAdapterPosition` gives null for positions that have no laid-out view. In
     * that case this cast fails, so `item()` always goes through `grid()` first.
     */
    private fun S3ImageGalleryActivity.item(position: Int = 0) =
        grid().findViewHolderForAdapterPosition(position) as S3ImageAdapter.ImageViewHolder

    @Test
    fun uploadStoresTheImageServesItsUrlAndShowsInTheGallery() {
        val url = upload()
        // The bytes are compared as lists because `assertEquals` on arrays compares identity, not
        // contents.
        assertEquals(200 to png.toList(), download(url).let { it.first to it.second!!.toList() })
        assertEquals(listOf(url), S3ImageManager(context).getUploadedImages().map { it.url })

        val activity = gallery()
        assertEquals(1, activity.grid().adapter!!.itemCount)
        // The grid names an image by the last path segment of its URL.
        assertEquals(url.substringAfterLast('/'), activity.item().tvFileName.text)
    }

    @Test
    fun takePhotoAsksForTheCameraWhichWritesIntoTheSharedFileThenUploads() {
        val activity = Robolectric.buildActivity(ImageUploadActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnTakePhoto).performClick()
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        // -1 is `PackageManager.PERMISSION_DENIED`, so this simulates the user refusing the
        // camera.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(-1))
        assertEquals(context.getString(R.string.image_upload_permission_denied), ShadowToast.getTextOfLatestToast())

        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.btnTakePhoto).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera is asked to write into a `FileProvider` URI given in `EXTRA_OUTPUT`. The test
        // writes the PNG there as the camera would, and the result carries no data.
        val target = capture.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.valrolix.tvserverandroid.fileprovider", target.authority)
        context.contentResolver.openOutputStream(target)!!.use { it.write(png) }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        activity.findViewById<View>(R.id.btnUpload).performClick()
        waitFor("the upload", 30_000) { activity.isFinishing }
        assertEquals(png.toList(), download(shadowOf(activity).resultIntent.getStringExtra("uploaded_url")!!).second!!.toList())
    }

    @Test
    fun uploadWithoutImageOnlySaysSo() {
        val activity = Robolectric.buildActivity(ImageUploadActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnUpload).performClick()
        assertEquals(context.getString(R.string.image_upload_no_image_selected), ShadowToast.getTextOfLatestToast())
        // Without a selected image nothing is sent. The progress bar stays hidden and the local
        // list stays empty.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(S3ImageManager(context).getUploadedImages().isEmpty())
    }

    @Test
    fun detailsCopyTheUrlAndDeleteRemovesItEverywhere() {
        val url = upload()
        val activity = gallery()
        activity.item().itemView.performClick()
        val details = latestDialog() as AlertDialog
        assertTrue(details.message().endsWith("URL: $url"))
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the dialog button, so the clipboard and
        // toast are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("URL gambar disalin ke clipboard", ShadowToast.getTextOfLatestToast())

        activity.item().btnDelete.performClick()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the delete") { ShadowToast.getTextOfLatestToast() == "Gambar berhasil dihapus" }
        // Once deleted, the object URL answers with a 4xx status from S3Proxy.
        assertTrue(download(url).first in 400..499)
        assertTrue(S3ImageManager(context).getUploadedImages().isEmpty())
        assertEquals(0, activity.grid().adapter!!.itemCount)
    }

    @Test
    fun anEmptyCacheIsRefreshedFromTheBucket() {
        // Uploading through `S3UploadManager` directly puts the object in the bucket but leaves
        // the local list empty. That forces the gallery to list the bucket.
        val url = runBlocking { S3UploadManager(context).uploadImage(png, "image/png") }
        val activity = gallery()
        waitFor("the refreshed grid") { activity.grid().adapter!!.itemCount == 1 }
        assertEquals(url, S3ImageManager(context).getUploadedImages().single().url)
        // The size comes from the bucket listing and equals the uploaded byte count.
        assertEquals(png.size.toLong(), S3ImageManager(context).getUploadedImages().single().size)
    }

    @Test
    fun aFailedRefreshKeepsTheCachedList() {
        // Port 1 on loopback refuses connections, so the manual refresh fails while the cached
        // entry stays as it was.
        val cached = S3Image("http://127.0.0.1:$port/test-images/images/old.png", "old.png", "2026-01-02 03:04:05", 7)
        S3ImageManager(context).addUploadedImage(cached)
        context.getSharedPreferences("s3_settings", Context.MODE_PRIVATE).edit()
            .putString("endpoint", "http://127.0.0.1:1").commit()
        val activity = gallery()
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        waitFor("the refresh to end") { !activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        assertEquals(listOf(cached), S3ImageManager(context).getUploadedImages())
        // The date column shows only the date part of the stored timestamp, "2026-01-02 03:04:05".
        assertEquals("2026-01-02", activity.item().tvUploadDate.text)
    }

    @Test
    fun clearCacheReloadsFromTheBucketAndUploadNewOpensTheUploadScreen() {
        // This cached entry has no object in the bucket. It shows first, and clearing the cache
        // drops it in favour of the bucket's real contents.
        S3ImageManager(context).addUploadedImage(S3Image("http://127.0.0.1:$port/gone.png", "gone.png", "2026-01-02 03:04:05"))
        val url = runBlocking { S3UploadManager(context).uploadImage(png, "image/png") }
        val activity = gallery()
        assertEquals("gone.png", activity.item().tvFileName.text)
        shadowOf(activity).clickMenuItem(R.id.action_clear_cache)
        assertEquals("Cache dibersihkan", ShadowToast.getTextOfLatestToast())
        waitFor("the bucket's list") { S3ImageManager(context).getUploadedImages().map { it.url } == listOf(url) }
        // The grid updates after the list does and may not have a holder yet, so the cast here is
        // nullable.
        waitFor("the grid") {
            (activity.grid().findViewHolderForAdapterPosition(0) as S3ImageAdapter.ImageViewHolder?)?.tvFileName?.text == url.substringAfterLast('/')
        }

        shadowOf(activity).clickMenuItem(R.id.action_upload_new)
        assertEquals(ImageUploadActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun selectionModeReturnsTheUrlIntoTheTemplateScreen() {
        val url = upload()
        val templates = Robolectric.buildActivity(TemplateActivity::class.java).setup().get()
        // The template screen's menu opens the gallery for a result. Building the gallery from
        // that request's intent puts it in selection mode.
        shadowOf(templates).clickMenuItem(R.id.action_s3_gallery)
        val request = shadowOf(templates).nextStartedActivityForResult
        val picker = gallery(request.intent)
        picker.item().itemView.performClick()
        // In selection mode a tap returns the image instead of showing details, and the gallery
        // finishes.
        assertTrue(picker.isFinishing)
        // The gallery's result is passed back by hand, and the template screen writes the URL into
        // its default sleep image field.
        shadowOf(templates).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(url, templates.findViewById<android.widget.EditText>(R.id.etDefaultSleepImage).text.toString())
    }
}
