/*
 * Drives the licence screen with no stored licence and checks what it shows in each case.
 * `start()` builds `LicenseActivity` and waits until its status line asks for a key, so every test
 * begins after the asynchronous licence check has settled. The tests then click buttons or press
 * back. They read the status text, the licence info text or the newest dialog's message, and they
 * wait again wherever the activity answers in the background.
 */
package com.valrolix.tvserverandroid

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {

    /**
     * The status text is written only when the licence check ends. Reading views before this wait
     * would race that check and see an earlier text.
     */
    private fun start() = Robolectric.buildActivity(LicenseActivity::class.java).setup().get().also { activity ->
        waitFor("the licence check") {
            activity.findViewById<TextView>(R.id.tvStatus).text == "Please enter a valid license key"
        }
    }

    @Test
    fun startWithoutLicenceAsksForKey() {
        val activity = start()
        // With no licence stored, the info field keeps its empty-state text rather than any
        // licence details.
        assertEquals("No license information available", activity.findViewById<TextView>(R.id.tvLicenseInfo).text)
    }

    @Test
    fun emptyKeyIsRefusedWithDialog() {
        val activity = start()
        activity.findViewById<Button>(R.id.btnActivateLicense).performClick()
        // An empty key is rejected at once, in a dialog, without any activation request.
        assertEquals("Please enter a license key", latestDialog().message())
    }

    @Test
    fun activationServerUnreachableShowsErrorAndOffersRetry() {
        val activity = start()
        // This well-formed key is sent for activation. The test relies on that request failing
        // with a network error.
        activity.findViewById<EditText>(R.id.etLicenseKey).setText("ABCD-EFGH-IJKL-MNOP")
        val button = activity.findViewById<Button>(R.id.btnActivateLicense)
        button.performClick()
        // After a failure the activate button is relabelled "Ulangi" and re-enabled, so waiting
        // for both means the attempt has fully ended.
        waitFor("the retry button") { button.text == "Ulangi" && button.isEnabled }
        assertTrue(activity.findViewById<TextView>(R.id.tvStatus).text.startsWith("Network error"))
    }

    @Test
    fun checkStatusWithoutLicenceSaysNotActive() {
        val activity = start()
        activity.findViewById<Button>(R.id.btnCheckStatus).performClick()
        // The status check answers in the background, so the dialog appears some time after the
        // click.
        waitFor("the status dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("License is not active or has expired", activity.findViewById<TextView>(R.id.tvStatus).text)
        assertTrue(latestDialog().message().startsWith("License is not active or has expired"))
    }

    @Test
    fun backAsksBeforeExit() {
        val activity = start()
        activity.onBackPressed()
        // The cast gives access to `getButton`, which the confirmation needs.
        val dialog = latestDialog() as AlertDialog
        assertEquals("A valid license is required to use this application. Do you want to exit?", dialog.message())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming exit finishes the activity, which may happen after the click returns, so the
        // test waits for it.
        waitFor("the exit") { activity.isFinishing }
    }
}
