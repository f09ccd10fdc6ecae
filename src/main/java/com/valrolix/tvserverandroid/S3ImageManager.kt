/*
 * Keeps a JSON array of image records under one SharedPreferences key. Every change reads the
 * whole list, edits it in memory and writes it all back through saveImages. addUploadedImage puts
 * the new entry first, removeImage drops every entry with that URL, and refreshImagesFromS3
 * replaces the list with the bucket's listing.
 */
package com.valrolix.tvserverandroid

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The uploaded images as this device knows them, kept in SharedPreferences, newest first.
 */
class S3ImageManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("s3_images", Context.MODE_PRIVATE)

    fun getUploadedImages(): List<S3Image> {
        // With nothing stored, the "[]" default yields an empty list.
        val array = JSONArray(prefs.getString("uploaded_images", "[]"))
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            // A missing size reads as 0 through optLong, while a missing url, fileName or
            // uploadDate makes getString throw.
            S3Image(obj.getString("url"), obj.getString("fileName"), obj.getString("uploadDate"), obj.optLong("size"))
        }
    }

    fun addUploadedImage(image: S3Image) = saveImages(listOf(image) + getUploadedImages())

    fun removeImage(url: String) = saveImages(getUploadedImages().filter { it.url != url })

    fun clearCache() {
        prefs.edit().remove("uploaded_images").apply()
    }

    /** Lists the bucket and keeps that list; on an error the cached list is returned. */
    suspend fun refreshImagesFromS3(): List<S3Image> = withContext(Dispatchers.IO) {
        try {
            // A successful listing overwrites the cache, which drops local entries that the bucket
            // does not have.
            S3UploadManager(context).listImages().also { saveImages(it) }
        } catch (e: Exception) {
            Log.e("S3ImageManager", "Error listing the bucket", e)
            getUploadedImages()
        }
    }

    private fun saveImages(images: List<S3Image>) {
        val array = JSONArray()
        images.forEach {
            array.put(JSONObject().put("url", it.url).put("fileName", it.fileName)
                .put("uploadDate", it.uploadDate).put("size", it.size))
        }
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next getUploadedImages call sees the change.
        prefs.edit().putString("uploaded_images", array.toString()).apply()
    }
}
