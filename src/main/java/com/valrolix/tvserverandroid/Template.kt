/*
 * Immutable template record; defaults make it deletable, not auto-sent, with a five-minute idle
 * timeout.
 */
package com.valrolix.tvserverandroid

data class Template(
    val id: String,
    val name: String,
    val type: String,
    val content: String,
    val isDefault: Boolean = false,
    val autoSendOnIdle: Boolean = false,
    val idleTimeoutMinutes: Int = 5,
    val isDeletable: Boolean = true
)
