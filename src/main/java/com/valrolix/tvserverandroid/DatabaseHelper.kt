/*
 * Stores a list of network devices in one SQLite table, with each device's address, online status,
 * display order, timer state and rental name. A single shared helper, created once per process
 * from the application context, creates the table on a fresh install and adds columns step by step
 * on upgrade. Callers write whole Device rows through insertDevice or updateDevice, or change
 * single concerns through the status, order, timer and rental-name methods. Pausing and resuming a
 * timer is a two-step protocol, and both steps rely on the pause-time column.
 */
package com.valrolix.tvserverandroid

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The constructor is private, so getInstance is the only way to get a helper, and every caller
 * shares one connection.
 */
class DatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "tv_server.db"
        /**
         * Raising this number runs onUpgrade on existing installs, so each increase needs a
         * matching oldVersion branch there, and onCreate must produce the same final schema.
         */
        private const val DATABASE_VERSION = 5
        private const val TABLE_DEVICES = "devices"

        private const val COLUMN_ID = "id"
        private const val COLUMN_NAME = "name"
        private const val COLUMN_IP_ADDRESS = "ip_address"
        private const val COLUMN_PORT = "port"
        private const val COLUMN_IS_ONLINE = "is_online"
        private const val COLUMN_LAST_CHECKED = "last_checked"
        /**
         * Rows are sorted by this column when read; insertDevice starts new rows at one above the
         * current maximum.
         */
        private const val COLUMN_DISPLAY_ORDER = "display_order"

        // Timer columns; the duration column holds minutes, under the name the stored data has
        private const val COLUMN_TIMER_DURATION_HOURS = "timer_duration_hours"
        /**
         * Wall-clock milliseconds; resumeDeviceTimer rewrites it so that now minus this value
         * equals the running time already used.
         */
        private const val COLUMN_TIMER_START_TIME = "timer_start_time"
        private const val COLUMN_TIMER_IS_ACTIVE = "timer_is_active"
        private const val COLUMN_TIMER_IS_COUNTDOWN = "timer_is_countdown"
        private const val COLUMN_TIMER_IS_PAUSED = "timer_is_paused"
        /**
         * Stays 0 while a timer runs; while it is paused, holds the running time in milliseconds
         * captured at the moment of pausing.
         */
        private const val COLUMN_TIMER_PAUSED_TIME = "timer_paused_time"

        // Rental name column
        private const val COLUMN_RENTAL_NAME = "rental_name"

        /**
         * Volatile makes a helper published by one thread visible to the unsynchronized first read
         * in getInstance on other threads.
         */
        @Volatile
        private var INSTANCE: DatabaseHelper? = null

        fun getInstance(context: Context): DatabaseHelper {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a helper; the application context keeps the singleton from holding
                // an Activity.
                INSTANCE ?: DatabaseHelper(context.applicationContext).also { instance ->
                    INSTANCE = instance
                }
            }
        }
    }

    /**
     * Runs only when no database file exists, so it creates the table directly at the latest
     * schema and onUpgrade is not called afterwards.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createTable = """
            CREATE TABLE $TABLE_DEVICES (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_NAME TEXT NOT NULL,
                $COLUMN_IP_ADDRESS TEXT NOT NULL,
                $COLUMN_PORT INTEGER NOT NULL,
                $COLUMN_IS_ONLINE INTEGER DEFAULT 0,
                $COLUMN_LAST_CHECKED INTEGER DEFAULT 0,
                $COLUMN_DISPLAY_ORDER INTEGER DEFAULT 0,
                $COLUMN_TIMER_DURATION_HOURS INTEGER DEFAULT 0,
                $COLUMN_TIMER_START_TIME INTEGER DEFAULT 0,
                $COLUMN_TIMER_IS_ACTIVE INTEGER DEFAULT 0,
                $COLUMN_TIMER_IS_COUNTDOWN INTEGER DEFAULT 1,
                $COLUMN_TIMER_IS_PAUSED INTEGER DEFAULT 0,
                $COLUMN_TIMER_PAUSED_TIME INTEGER DEFAULT 0,
                $COLUMN_RENTAL_NAME TEXT DEFAULT ''
            )
        """.trimIndent()
        db.execSQL(createTable)
        android.util.Log.d("DatabaseHelper", "Database table created successfully")
    }

    /**
     * The branches are cumulative rather than exclusive, so a version 1 database passes through
     * all four and gets every column, while a version 4 one only gets the two pause columns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // ALTER TABLE ADD COLUMN fills existing rows with the DEFAULT, so devices added before
            // the upgrade all share display order 0 until they are reordered.
            db.execSQL("ALTER TABLE $TABLE_DEVICES ADD COLUMN $COLUMN_DISPLAY_ORDER INTEGER DEFAULT 0")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE $TABLE_DEVICES ADD COLUMN $COLUMN_TIMER_DURATION_HOURS INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_DEVICES ADD COLUMN $COLUMN_TIMER_START_TIME INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_DEVICES ADD COLUMN $COLUMN_TIMER_IS_ACTIVE INTEGER DEFAULT 0")
            // The default of 1 matches onCreate, so upgraded and fresh rows both default to
            // countdown mode.
            db.execSQL("ALTER TABLE $TABLE_DEVICES ADD COLUMN $COLUMN_TIMER_IS_COUNTDOWN INTEGER DEFAULT 1")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE $TABLE_DEVICES ADD COLUMN $COLUMN_RENTAL_NAME TEXT DEFAULT ''")
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE $TABLE_DEVICES ADD COLUMN $COLUMN_TIMER_IS_PAUSED INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_DEVICES ADD COLUMN $COLUMN_TIMER_PAUSED_TIME INTEGER DEFAULT 0")
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails or any step throws.
     */
    fun insertDevice(device: Device): Long {
        return try {
            val db = writableDatabase
            // Evaluated on every insert even when the device brings its own order.
            val nextOrder = getNextDisplayOrder()
            val values = ContentValues().apply {
                put(COLUMN_NAME, device.name)
                put(COLUMN_IP_ADDRESS, device.ipAddress)
                put(COLUMN_PORT, device.port)
                put(COLUMN_IS_ONLINE, if (device.isOnline) 1 else 0)
                put(COLUMN_LAST_CHECKED, device.lastChecked)
                // A display order of 0 is treated as unset. With existing orders 0, 1 and 4, a new
                // device gets 5, while a device carrying 3 keeps 3 even if another row already has
                // it.
                put(COLUMN_DISPLAY_ORDER, if (device.displayOrder != 0) device.displayOrder else nextOrder)
                // The value is in minutes even though the column name says hours; getAllDevices
                // and updateDeviceTimer read and write it as minutes too.
                put(COLUMN_TIMER_DURATION_HOURS, device.timerDurationMinutes)
                put(COLUMN_TIMER_START_TIME, device.timerStartTime)
                put(COLUMN_TIMER_IS_ACTIVE, if (device.timerIsActive) 1 else 0)
                put(COLUMN_TIMER_IS_COUNTDOWN, if (device.timerIsCountdown) 1 else 0)
                put(COLUMN_TIMER_IS_PAUSED, if (device.timerIsPaused) 1 else 0)
                put(COLUMN_TIMER_PAUSED_TIME, device.timerPausedTime)
                put(COLUMN_RENTAL_NAME, device.rentalName)
            }
            val result = db.insert(TABLE_DEVICES, null, values)
            android.util.Log.d("DatabaseHelper", "Device inserted with ID: $result")
            result
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error inserting device", e)
            -1L
        }
    }

    /**
     * Returns devices in ascending display order; if the query or any row fails, the error is
     * logged and whatever was collected so far is returned, possibly an empty list.
     */
    fun getAllDevices(): List<Device> {
        val devices = mutableListOf<Device>()
        try {
            val db = readableDatabase

            // Null columns and selection fetch every column of every row; rows with the same
            // display order come back in no fixed order.
            val cursor = db.query(
                TABLE_DEVICES,
                null,
                null,
                null,
                null,
                null,
                "$COLUMN_DISPLAY_ORDER ASC"
            )

            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID))
                val name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME))
                val ipAddress = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IP_ADDRESS))
                val port = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PORT))
                val isOnline = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_ONLINE)) == 1
                val lastChecked = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_LAST_CHECKED))
                val displayOrder = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DISPLAY_ORDER))

                // Timer data
                val timerDurationMinutes = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TIMER_DURATION_HOURS))
                val timerStartTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMER_START_TIME))
                val timerIsActive = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TIMER_IS_ACTIVE)) == 1
                val timerIsCountdown = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TIMER_IS_COUNTDOWN)) == 1
                val timerIsPaused = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TIMER_IS_PAUSED)) == 1
                val timerPausedTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMER_PAUSED_TIME))

                // Rental name
                val rentalName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RENTAL_NAME)) ?: ""

                // Arguments are positional, so their order must track the Device constructor
                // exactly.
                devices.add(Device(
                    id, name, ipAddress, port, isOnline, lastChecked, displayOrder,
                    timerDurationMinutes, timerStartTime, timerIsActive, timerIsCountdown,
                    timerIsPaused, timerPausedTime, rentalName
                ))
            }
            cursor.close()
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error getting all devices", e)
        }
        return devices
    }

    /**
     * Also stamps last_checked with the current time, so the row records when the status was last
     * seen. An unknown id updates no rows, and this is only logged.
     */
    fun updateDeviceStatus(id: Long, isOnline: Boolean) {
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COLUMN_IS_ONLINE, if (isOnline) 1 else 0)
                put(COLUMN_LAST_CHECKED, System.currentTimeMillis())
            }
            val rows = db.update(TABLE_DEVICES, values, "$COLUMN_ID = ?", arrayOf(id.toString()))
            android.util.Log.d("DatabaseHelper", "Device status updated. Rows affected: $rows")
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error updating device status", e)
        }
    }

    /**
     * Returns true only if a row with this id existed. Unlike the methods that catch, database
     * errors here reach the caller.
     */
    fun deleteDevice(id: Long): Boolean {
        val db = writableDatabase
        val rows = db.delete(TABLE_DEVICES, "$COLUMN_ID = ?", arrayOf(id.toString()))
        android.util.Log.d("DatabaseHelper", "Device deleted. Rows affected: $rows")
        return rows > 0
    }

    /**
     * Overwrites every column, including timer and pause state, from the given object, so a stale
     * Device copy replaces newer timer changes; matching is by device.id.
     */
    fun updateDevice(device: Device): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_NAME, device.name)
            put(COLUMN_IP_ADDRESS, device.ipAddress)
            put(COLUMN_PORT, device.port)
            put(COLUMN_IS_ONLINE, if (device.isOnline) 1 else 0)
            put(COLUMN_LAST_CHECKED, device.lastChecked)
            put(COLUMN_DISPLAY_ORDER, device.displayOrder)
            put(COLUMN_TIMER_DURATION_HOURS, device.timerDurationMinutes)
            put(COLUMN_TIMER_START_TIME, device.timerStartTime)
            put(COLUMN_TIMER_IS_ACTIVE, if (device.timerIsActive) 1 else 0)
            put(COLUMN_TIMER_IS_COUNTDOWN, if (device.timerIsCountdown) 1 else 0)
            put(COLUMN_TIMER_IS_PAUSED, if (device.timerIsPaused) 1 else 0)
            put(COLUMN_TIMER_PAUSED_TIME, device.timerPausedTime)
            put(COLUMN_RENTAL_NAME, device.rentalName)
        }
        val rows = db.update(TABLE_DEVICES, values, "$COLUMN_ID = ?", arrayOf(device.id.toString()))
        android.util.Log.d("DatabaseHelper", "Device updated. Rows affected: $rows")
        return rows > 0
    }

    /**
     * MAX over an empty table still returns one row, holding NULL, which getInt reads as 0 on
     * Android's SQLite cursors, so the first device gets order 1; on error this also falls back to
     * 1.
     */
    private fun getNextDisplayOrder(): Int {
        return try {
            val db = readableDatabase
            val cursor = db.rawQuery("SELECT MAX($COLUMN_DISPLAY_ORDER) FROM $TABLE_DEVICES", null)
            val maxOrder = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            maxOrder + 1
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error getting next display order", e)
            1
        }
    }

    /**
     * Sets one row's order with no shifting of the others, so duplicate orders can result; errors
     * reach the caller.
     */
    fun updateDeviceOrder(deviceId: Long, newOrder: Int): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_DISPLAY_ORDER, newOrder)
        }
        val rows = db.update(TABLE_DEVICES, values, "$COLUMN_ID = ?", arrayOf(deviceId.toString()))
        android.util.Log.d("DatabaseHelper", "Device order updated. Rows affected: $rows")
        return rows > 0
    }

    /**
     * Renumbers from the list position starting at 0, so a list A, B, C gets orders 0, 1, 2. If
     * any update throws, setTransactionSuccessful is skipped and endTransaction rolls back every
     * change. Ids with no matching row update nothing and do not cause a failure.
     */
    fun updateDevicesOrder(devices: List<Device>): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            devices.forEachIndexed { index, device ->
                val values = ContentValues().apply {
                    put(COLUMN_DISPLAY_ORDER, index)
                }
                db.update(TABLE_DEVICES, values, "$COLUMN_ID = ?", arrayOf(device.id.toString()))
            }
            db.setTransactionSuccessful()
            true
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error updating devices order", e)
            false
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Starts or replaces a timer; the duration is in minutes and startTime is in milliseconds.
     * Clearing the pause fields keeps a leftover pause from skewing the new timer.
     */
    fun updateDeviceTimer(deviceId: Long, durationMinutes: Int, startTime: Long, isActive: Boolean, isCountdown: Boolean): Boolean {
        return try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COLUMN_TIMER_DURATION_HOURS, durationMinutes)
                put(COLUMN_TIMER_START_TIME, startTime)
                put(COLUMN_TIMER_IS_ACTIVE, if (isActive) 1 else 0)
                put(COLUMN_TIMER_IS_COUNTDOWN, if (isCountdown) 1 else 0)
                put(COLUMN_TIMER_IS_PAUSED, 0) // Reset pause state when setting new timer
                put(COLUMN_TIMER_PAUSED_TIME, 0)
            }
            val rows = db.update(TABLE_DEVICES, values, "$COLUMN_ID = ?", arrayOf(deviceId.toString()))
            android.util.Log.d("DatabaseHelper", "Device timer updated. Rows affected: $rows")
            rows > 0
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error updating device timer", e)
            false
        }
    }

    /**
     * Reads the start time, computes how long the timer has run, and stores that value as
     * timer_paused_time, along with the paused flag.
     */
    fun pauseDeviceTimer(deviceId: Long): Boolean {
        return try {
            val db = writableDatabase

            // Get current timer data
            val cursor = db.query(
                TABLE_DEVICES,
                arrayOf(COLUMN_TIMER_START_TIME, COLUMN_TIMER_PAUSED_TIME),
                "$COLUMN_ID = ?",
                arrayOf(deviceId.toString()),
                null, null, null
            )

            var startTime = 0L
            var pausedTime = 0L
            // If no row matches, both values stay 0, and the later update touches no rows, so the
            // method returns false.
            if (cursor.moveToFirst()) {
                startTime = cursor.getLong(0)
                pausedTime = cursor.getLong(1)
            }
            cursor.close()

            // Calculate elapsed time
            val currentTime = System.currentTimeMillis()
            // Subtracting pausedTime has no effect in normal use, because a running timer's paused
            // time is 0. Example: start 1,000 and now 61,000 give 60,000 ms stored.
            val elapsedTime = currentTime - startTime - pausedTime

            val values = ContentValues().apply {
                put(COLUMN_TIMER_IS_PAUSED, 1)
                put(COLUMN_TIMER_PAUSED_TIME, elapsedTime)
            }
            val rows = db.update(TABLE_DEVICES, values, "$COLUMN_ID = ?", arrayOf(deviceId.toString()))
            android.util.Log.d("DatabaseHelper", "Device timer paused. Rows affected: $rows")
            rows > 0
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error pausing device timer", e)
            false
        }
    }

    /**
     * Reverses pauseDeviceTimer: it rebuilds the start time so that the stored running time
     * carries on from now, then clears the pause fields.
     */
    fun resumeDeviceTimer(deviceId: Long, additionalPausedTime: Long): Boolean {
        return try {
            val db = writableDatabase

            // Get current paused time
            val cursor = db.query(
                TABLE_DEVICES,
                arrayOf(COLUMN_TIMER_PAUSED_TIME),
                "$COLUMN_ID = ?",
                arrayOf(deviceId.toString()),
                null, null, null
            )

            var currentPausedTime = 0L
            if (cursor.moveToFirst()) {
                currentPausedTime = cursor.getLong(0)
            }
            cursor.close()

            // Set new start time to current time minus paused time
            val currentTime = System.currentTimeMillis()
            // Continuing the example, resuming at 100,000 with 60,000 stored sets the start to
            // 40,000, so now minus start is again 60,000 and the 39,000 ms spent paused are not
            // counted.
            val newStartTime = currentTime - currentPausedTime

            val values = ContentValues().apply {
                put(COLUMN_TIMER_IS_PAUSED, 0)
                put(COLUMN_TIMER_START_TIME, newStartTime)
                // Resetting to 0 restores the running-timer rule that pauseDeviceTimer depends on
                // when it subtracts this column.
                put(COLUMN_TIMER_PAUSED_TIME, 0)
            }
            val rows = db.update(TABLE_DEVICES, values, "$COLUMN_ID = ?", arrayOf(deviceId.toString()))
            android.util.Log.d("DatabaseHelper", "Device timer resumed. Rows affected: $rows")
            rows > 0
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error resuming device timer", e)
            false
        }
    }

    /**
     * Replaces only the rental name; an empty string is stored as-is, and the result is false when
     * the id is unknown or the update throws.
     */
    fun updateDeviceRentalName(deviceId: Long, rentalName: String): Boolean {
        return try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COLUMN_RENTAL_NAME, rentalName)
            }
            val rows = db.update(TABLE_DEVICES, values, "$COLUMN_ID = ?", arrayOf(deviceId.toString()))
            android.util.Log.d("DatabaseHelper", "Device rental name updated. Rows affected: $rows")
            rows > 0
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error updating device rental name", e)
            false
        }
    }
}
