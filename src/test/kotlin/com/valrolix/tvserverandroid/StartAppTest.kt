/*
 * Starts the app the way a launcher does, by taking the launch intent from the package manager and
 * building whatever activity it names. After the licence check has set the status, it walks the
 * visible view tree. It collects the action bar title and each visible `TextView`'s text, or its
 * hint in parentheses when the text is empty, and prints them. It then asserts that the launcher
 * is the licence screen and that its prompt is among the collected lines.
 */
package com.valrolix.tvserverandroid

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android would: the launcher activity that the manifest names, then prints what
 * its screen shows (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    @Test
    fun launcherOpensTheLicenceScreenAndAsksForAKey() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out AppCompatActivity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        waitFor("the licence check") { status.text == "Please enter a valid license key" }

        val shown = mutableListOf("[${activity.supportActionBar?.title}]")
        fun walk(view: View) {
            // Returning on a non-visible view also skips its whole subtree, so hidden children are
            // never listed.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
                shown += "${view.javaClass.simpleName}: ${view.text.ifEmpty { "(${view.hint})" }}"
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        // The output is printed, not asserted, so it also serves as a readable dump of the start
        // screen.
        println("=== ${launcher.simpleName} ===\n" + shown.joinToString("\n"))

        assertEquals(LicenseActivity::class.java, launcher)
        assertTrue(shown.any { it.endsWith(": Please enter a valid license key") })
    }
}
