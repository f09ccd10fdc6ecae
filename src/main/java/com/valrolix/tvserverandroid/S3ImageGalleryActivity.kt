/*
 * Lists S3 images in a two-column grid, either to browse them or, when started with
 * EXTRA_SELECTION_MODE true, to pick one and return its URL under EXTRA_SELECTED_IMAGE_URL with
 * RESULT_OK. It first shows S3ImageManager.getUploadedImages and falls back to a coroutine refresh
 * from S3 when that list is empty. Swipe-to-refresh, the refresh menu item, cache clearing and
 * onResume all go through these same two paths. Deleting asks for confirmation and calls
 * S3UploadManager.deleteImage. Only when that reports success does it drop the entry from
 * S3ImageManager and from the adapter.
 */
package com.valrolix.tvserverandroid

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.launch

class S3ImageGalleryActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var imageAdapter: S3ImageAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var s3ImageManager: S3ImageManager
    /**
     * Set once in onCreate; the adapter's click lambda reads it at click time to choose between
     * returning a result and showing details.
     */
    private var isSelectionMode = false

    companion object {
        const val EXTRA_SELECTED_IMAGE_URL = "selected_image_url"
        const val EXTRA_SELECTION_MODE = "selection_mode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_s3_image_gallery)

        // Check if this is for selection mode
        isSelectionMode = intent.getBooleanExtra(EXTRA_SELECTION_MODE, false)

        // Set title
        supportActionBar?.title = if (isSelectionMode) "Pilih Gambar" else "Galeri S3"
        // The up arrow is handled as android.R.id.home in onOptionsItemSelected, which finishes
        // the activity.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        s3ImageManager = S3ImageManager(this)

        // Order matters: loadImages uses imageAdapter and may start a refresh that uses
        // swipeRefreshLayout, and both lateinit fields would throw if read before initViews and
        // setupRecyclerView assign them.
        initViews()
        setupRecyclerView()
        loadImages()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerViewImages)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        swipeRefreshLayout.setOnRefreshListener {
            refreshImagesFromS3()
        }
    }

    private fun setupRecyclerView() {
        // The adapter starts empty; rows arrive through updateImages from loadImages or
        // refreshImagesFromS3.
        imageAdapter = S3ImageAdapter(
            images = mutableListOf(),
            onImageClick = { image ->
                if (isSelectionMode) {
                    // Return selected image URL to calling activity
                    val resultIntent = Intent()
                    // The caller receives the image URL under EXTRA_SELECTED_IMAGE_URL, and finish
                    // returns control to it.
                    resultIntent.putExtra(EXTRA_SELECTED_IMAGE_URL, image.url)
                    setResult(RESULT_OK, resultIntent)
                    finish()
                } else {
                    // Show image details
                    showImageDetailsDialog(image)
                }
            },
            onCopyClick = { image ->
                copyImageUrlToClipboard(image.url)
            },
            onDeleteClick = { image ->
                showDeleteConfirmation(image)
            }
        )

        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = imageAdapter
    }

    private fun loadImages() {
        val uploadedImages = s3ImageManager.getUploadedImages()
        imageAdapter.updateImages(uploadedImages)

        // A non-empty local list is shown without contacting S3; only an empty one triggers the
        // remote refresh.
        if (uploadedImages.isEmpty()) {
            // Try to refresh from S3 if local cache is empty
            refreshImagesFromS3()
        }
    }

    private fun refreshImagesFromS3() {
        // The spinner is turned on before the coroutine starts and off once results arrive, so a
        // swipe and a menu refresh show the same indicator.
        swipeRefreshLayout.isRefreshing = true

        lifecycleScope.launch {
            // lifecycleScope cancels this coroutine when the activity is destroyed, so the adapter
            // and spinner updates below never run on a finished screen.
            val refreshedImages = s3ImageManager.refreshImagesFromS3()
            imageAdapter.updateImages(refreshedImages)
            swipeRefreshLayout.isRefreshing = false

            if (refreshedImages.isEmpty()) {
                Toast.makeText(this@S3ImageGalleryActivity, "Tidak ada gambar ditemukan", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showImageDetailsDialog(image: S3Image) {
        AlertDialog.Builder(this)
            .setTitle(image.fileName)
            .setMessage(
                "Upload Date: ${image.uploadDate}\n" +
                        "Size: ${formatFileSize(image.size)}\n\n" +
                        "URL: ${image.url}"
            )
            .setPositiveButton("Copy URL") { _, _ ->
                copyImageUrlToClipboard(image.url)
            }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun showDeleteConfirmation(image: S3Image) {
        AlertDialog.Builder(this)
            .setTitle("Hapus Gambar")
            .setMessage("Apakah Anda yakin ingin menghapus gambar '${image.fileName}'?\n\nPerhatian: Gambar akan dihapus dari S3 storage dan tidak dapat dikembalikan.")
            .setPositiveButton("Hapus") { _, _ ->
                deleteImage(image)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun deleteImage(image: S3Image) {
        lifecycleScope.launch {
            // A new S3UploadManager is created for each deletion.
            val s3UploadManager = S3UploadManager(this@S3ImageGalleryActivity)
            val deleted = s3UploadManager.deleteImage(image.url)

            // The local list and grid change only on success; on failure both keep the image.
            if (deleted) {
                s3ImageManager.removeImage(image.url)
                imageAdapter.removeImage(image)
                Toast.makeText(this@S3ImageGalleryActivity, "Gambar berhasil dihapus", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@S3ImageGalleryActivity, "Gagal menghapus gambar", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun copyImageUrlToClipboard(url: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Image URL", url)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "URL gambar disalin ke clipboard", Toast.LENGTH_SHORT).show()
    }

    /**
     * Bytes are shown in the largest fitting unit with one decimal, e.g. 500 → "500 bytes", 1536 →
     * "1.5 KB", 1048576 → "1.0 MB", and 0 → "Unknown"; String.format uses the default locale, so
     * the decimal separator may vary.
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            bytes == 0L -> "Unknown"
            bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
            else -> "$bytes bytes"
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.s3_gallery_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_refresh -> {
                refreshImagesFromS3()
                true
            }
            R.id.action_upload_new -> {
                // No result is awaited; onResume reloads the list when the user comes back.
                startActivity(Intent(this, ImageUploadActivity::class.java))
                true
            }
            R.id.action_clear_cache -> {
                s3ImageManager.clearCache()
                // loadImages re-reads the manager's list and refreshes from S3 if it comes back
                // empty.
                loadImages()
                Toast.makeText(this, "Cache dibersihkan", Toast.LENGTH_SHORT).show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs on every return to the screen, including right after onCreate, so changes made
     * elsewhere show up.
     */
    override fun onResume() {
        super.onResume()
        // Reload images when returning to activity
        loadImages()
    }
}
