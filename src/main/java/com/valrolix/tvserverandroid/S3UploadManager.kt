/*
 * Builds one synchronous S3 client per instance from settings resolved in init, so a changed
 * setting affects only managers created afterwards. uploadImage makes sure the bucket exists and
 * then puts the bytes under a timestamped key. listImages and deleteImage convert between keys and
 * URLs with the same endpoint/bucket/ prefix, so a URL produced by one is understood by the
 * others. The suspend functions run their network calls on Dispatchers.IO, while listImages blocks
 * its caller.
 */
package com.valrolix.tvserverandroid

import android.content.Context
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.NoSuchBucketException
import software.amazon.awssdk.services.s3.model.ObjectCannedACL

/**
 * Puts images into, lists and deletes them from the S3 bucket. The settings come from
 * assets/s3.properties, each overridable through the SharedPreferences "s3_settings".
 * An image's URL is endpoint/bucket/key, readable without credentials.
 */
class S3UploadManager(context: Context) {

    private val endpoint: String
    private val bucket: String
    private val client: S3Client

    init {
        val defaults = Properties().apply { context.assets.open("s3.properties").use { load(it) } }
        val prefs = context.getSharedPreferences("s3_settings", Context.MODE_PRIVATE)
        // A value stored in preferences wins over the asset value, even when the stored value is
        // an empty string.
        fun setting(key: String) = prefs.getString(key, null) ?: defaults.getProperty(key)
        // The trailing slash is trimmed so that URLs built as endpoint/bucket/key never get a
        // double slash.
        endpoint = setting("endpoint").trimEnd('/')
        bucket = setting("bucket")
        // forcePathStyle puts the bucket in the request path instead of the host name, which
        // matches the URL shape built below.
        client = S3Client.builder()
            .endpointOverride(URI(endpoint))
            .region(Region.of(setting("region")))
            .credentialsProvider(StaticCredentialsProvider.create(
                AwsBasicCredentials.create(setting("access_key"), setting("secret_key"))))
            .forcePathStyle(true)
            .httpClient(UrlConnectionHttpClient.create())
            .build()
    }

    /** Stores the bytes under a new key and returns the URL that serves them. */
    suspend fun uploadImage(bytes: ByteArray, contentType: String): String = withContext(Dispatchers.IO) {
        try {
            // headBucket throws NoSuchBucketException when the bucket is missing, and only that
            // case creates it; any other error propagates to the caller.
            client.headBucket { it.bucket(bucket) }
        } catch (e: NoSuchBucketException) {
            client.createBucket { it.bucket(bucket) }
        }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The key follows the pattern images/yyyyMMdd_HHmmss_xxxxxxxx.ext, where the eight
        // characters are the start of a random UUID and the extension is the text after the slash
        // in the type. "image/jpeg" gives ".jpeg", and a type without a slash is used whole.
        val key = "images/${stamp}_${UUID.randomUUID().toString().take(8)}.${contentType.substringAfter('/')}"
        // The PUBLIC_READ ACL is what lets the returned URL be fetched without credentials.
        client.putObject({
            it.bucket(bucket).key(key).contentType(contentType).acl(ObjectCannedACL.PUBLIC_READ)
        }, RequestBody.fromBytes(bytes))
        "$endpoint/$bucket/$key"
    }

    /** The images in the bucket, newest first. */
    fun listImages(): List<S3Image> {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // The paginator fetches further pages as contents() is iterated; sortedByDescending
        // collects every object and orders it by lastModified, newest first.
        return client.listObjectsV2Paginator { it.bucket(bucket) }.contents()
            .sortedByDescending { it.lastModified() }
            .map { S3Image("$endpoint/$bucket/${it.key()}", it.key().substringAfterLast('/'),
                format.format(Date.from(it.lastModified())), it.size()) }
    }

    /** Deletes the object that the URL names; false when the URL is not of this bucket or S3 fails. */
    suspend fun deleteImage(url: String): Boolean = withContext(Dispatchers.IO) {
        val prefix = "$endpoint/$bucket/"
        // A URL from another endpoint or bucket returns false without any request; otherwise the
        // key is whatever follows the prefix.
        if (!url.startsWith(prefix)) return@withContext false
        try {
            client.deleteObject { it.bucket(bucket).key(url.removePrefix(prefix)) }
            true
        } catch (e: Exception) {
            android.util.Log.e("S3UploadManager", "Error deleting $url", e)
            false
        }
    }
}
