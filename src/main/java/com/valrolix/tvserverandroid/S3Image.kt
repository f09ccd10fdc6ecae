/*
 * An immutable record of an uploaded image; its size defaults to zero.
 */
package com.valrolix.tvserverandroid

data class S3Image(
    val url: String,
    val fileName: String,
    val uploadDate: String,
    val size: Long = 0
)
