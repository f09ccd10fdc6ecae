/*
 * Helpers shared by the Robolectric tests: waiting while the main looper runs, resetting the
 * DatabaseHelper singleton, reading the latest dialog, laying out a RecyclerView, and the
 * TvAndDatabase rule that wraps each test.
 */
package com.valrolix.tvserverandroid

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tvstandin.TvStandIn

/** Runs the main looper until the condition holds (work on Dispatchers.IO runs on real threads). */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // The condition is checked before the deadline, so one that holds at the last moment still
        // passes; fail throws and ends the loop.
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** DatabaseHelper is a process-wide singleton: each test starts from a fresh database. */
fun resetDatabase() {
    // Reflection reaches the private static INSTANCE; the old database is closed first, and
    // nulling the field lets the next getInstance build a new one.
    val field = DatabaseHelper::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as DatabaseHelper?)?.close()
    field.set(null, null)
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog shown")

/**
 * With no message view this gives the text "null", because toString runs on the nullable result.
 */
fun Dialog.message(): String = findViewById<TextView>(android.R.id.message)?.text.toString()

/** Lays the list out so that its view holders exist. */
fun RecyclerView.layoutNow(): RecyclerView {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return this
}

fun TvStandIn.paths(): List<String> = requests().map { it.path() }

/** A fresh database and a TV stand-in on 127.0.0.2:1717 around each test. */
class TvAndDatabase : org.junit.rules.ExternalResource() {
    lateinit var tv: TvStandIn

    override fun before() {
        resetDatabase()
        tv = TvStandIn.start("127.0.0.2", 1717)
    }

    override fun after() {
        tv.stop()
        resetDatabase()
    }
}
