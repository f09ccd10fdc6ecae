/*
 * Two sources feed one selected URI. The gallery picker returns it in the result intent, while the
 * camera writes to a FileProvider URI that the activity created beforehand and kept in photoUri.
 * onActivityResult copies whichever one arrived into selectedImageUri and previews it. The upload
 * reads that URI's bytes on the IO dispatcher, uploads them through S3UploadManager, prepends a
 * record to S3ImageManager's local list and finishes with RESULT_OK and the URL. A failure
 * anywhere in that chain re-enables the controls and shows the message both on screen and as a
 * toast.
 */
package com.valrolix.tvserverandroid

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.valrolix.tvserverandroid.databinding.ActivityImageUploadBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picks an image from the gallery or the camera, uploads it to S3 and returns its URL to the
 * caller as the extra "uploaded_url".
 */
class ImageUploadActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_UPLOADED_URL = "uploaded_url"
        private const val REQUEST_PICK_IMAGE = 1
        private const val REQUEST_TAKE_PHOTO = 2
        private const val REQUEST_CAMERA_PERMISSION = 3
    }

    private lateinit var binding: ActivityImageUploadBinding
    private var selectedImageUri: Uri? = null
    /**
     * Kept here because a capture given EXTRA_OUTPUT normally returns no URI in its result;
     * onActivityResult reads it back from this field.
     */
    private var photoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.title = getString(R.string.image_upload_title)

        binding.btnSelectImage.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE)
        }
        binding.btnTakePhoto.setOnClickListener {
            // Camera permission is asked for only on demand; a grant continues straight into
            // takePhoto from onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePhoto()
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            }
        }
        binding.btnUpload.setOnClickListener { uploadImage() }
    }

    private fun takePhoto() {
        // Each photo gets a millisecond-stamped name under cacheDir/photos; mkdirs creates the
        // folder on first use and is a no-op afterwards.
        val file = File(File(cacheDir, "photos").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
        // getUriForFile throws unless a provider with this authority is declared and its paths
        // cover cacheDir/photos.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        photoUri = uri
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri), REQUEST_TAKE_PHOTO)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // firstOrNull treats an interrupted request, which has empty grantResults, the same as
            // a denial.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                takePhoto()
            } else {
                Toast.makeText(this, R.string.image_upload_permission_denied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or capture leaves any earlier selection and preview in place.
        if (resultCode != RESULT_OK) return
        // A gallery result without data, or an unknown request code, yields null and returns
        // without changing anything.
        val uri = when (requestCode) {
            REQUEST_PICK_IMAGE -> data?.data
            REQUEST_TAKE_PHOTO -> photoUri
            else -> null
        } ?: return
        selectedImageUri = uri
        Glide.with(this).load(uri).into(binding.imageView)
    }

    private fun uploadImage() {
        val uri = selectedImageUri
        if (uri == null) {
            Toast.makeText(this, R.string.image_upload_no_image_selected, Toast.LENGTH_SHORT).show()
            return
        }
        showProgress(true)
        binding.tvProgress.text = getString(R.string.image_upload_progress)
        // lifecycleScope cancels this work if the activity is destroyed mid-upload.
        lifecycleScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // The whole image is read into memory once; the same bytes are uploaded and
                    // give the stored size.
                    contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                }
                // The resolver's MIME type also becomes the key's extension, for example
                // "image/png" gives ".png"; with no type reported it falls back to "image/jpeg",
                // giving ".jpeg".
                val url = S3UploadManager(this@ImageUploadActivity)
                    .uploadImage(bytes, contentResolver.getType(uri) ?: "image/jpeg")
                // The file name is the URL's last path segment, and the date uses the same pattern
                // as S3UploadManager.listImages.
                S3ImageManager(this@ImageUploadActivity).addUploadedImage(S3Image(url, url.substringAfterLast('/'),
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()), bytes.size.toLong()))
                binding.tvProgress.text = getString(R.string.image_upload_success)
                Toast.makeText(this@ImageUploadActivity, R.string.image_upload_success, Toast.LENGTH_SHORT).show()
                // The result must be set before finish for the caller to receive the URL under
                // EXTRA_UPLOADED_URL.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_UPLOADED_URL, url))
                finish()
            } catch (e: Exception) {
                // Only the failure path turns progress off; on success the activity finishes
                // instead.
                showProgress(false)
                val message = getString(R.string.image_upload_error, e.message ?: e.javaClass.simpleName)
                // Shown again because showProgress(false) has just hidden it, and it now carries
                // the error.
                binding.tvProgress.visibility = View.VISIBLE
                binding.tvProgress.text = message
                Toast.makeText(this@ImageUploadActivity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Disabling all three buttons while busy prevents a second upload or a new pick from starting
     * during a running upload.
     */
    private fun showProgress(show: Boolean) {
        binding.progressBar.visibility = if (show) View.VISIBLE else View.GONE
        binding.tvProgress.visibility = if (show) View.VISIBLE else View.GONE
        binding.btnUpload.isEnabled = !show
        binding.btnSelectImage.isEnabled = !show
        binding.btnTakePhoto.isEnabled = !show
    }
}
