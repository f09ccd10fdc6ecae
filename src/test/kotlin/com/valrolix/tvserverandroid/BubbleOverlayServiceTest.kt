/*
 * Drives the service through create and destroy under Robolectric and inspects the window
 * manager's view list. It checks that exactly one overlay-type window appears along with a
 * foreground notification, that tapping the icon starts LicenseActivity through the launcher
 * intent, and that destroying the service leaves no windows.
 */
package com.valrolix.tvserverandroid

import android.view.WindowManager
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BubbleOverlayServiceTest {

    @Test
    fun bubbleFloatsOverOtherAppsOpensTheAppAndGoesWithTheService() {
        val controller = Robolectric.buildService(BubbleOverlayService::class.java).create()
        val service = controller.get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        // single() fails if onCreate added no view or more than one.
        val bubble = windows.views.single()
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (bubble.layoutParams as WindowManager.LayoutParams).type)
        assertTrue(shadowOf(service).lastForegroundNotification != null)

        bubble.findViewById<ImageView>(R.id.bubbleIcon).performClick()
        // nextStartedActivity returns the intent Robolectric recorded from the click's
        // startActivity; its class is the launcher activity this app resolves to.
        assertEquals(LicenseActivity::class.java.name,
            shadowOf(service.application).nextStartedActivity.component!!.className)

        controller.destroy()
        // An empty list proves that onDestroy removed the same view onCreate added.
        assertTrue(windows.views.isEmpty())
    }
}
