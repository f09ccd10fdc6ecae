/*
 * Immutable record of one network device's address, online status, list position and timer state;
 * lastChecked defaults to the construction time in milliseconds.
 */
package com.valrolix.tvserverandroid

/**
 * Only name, ipAddress and port are required, and by default the timer is inactive, unpaused,
 * countdown and zero-length.
 */
data class Device(
    val id: Long = 0,
    val name: String,
    val ipAddress: String,
    val port: Int,
    val isOnline: Boolean = false,
    val lastChecked: Long = System.currentTimeMillis(),
    val displayOrder: Int = 0,
    val timerDurationMinutes: Int = 0,
    val timerStartTime: Long = 0,
    val timerIsActive: Boolean = false,
    val timerIsCountdown: Boolean = true,
    val timerIsPaused: Boolean = false,
    val timerPausedTime: Long = 0,
    val rentalName: String = ""
)
