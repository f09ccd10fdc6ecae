package com.valrolix.tvserverandroid

import android.app.Notification
import android.content.Intent
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TVServerServiceTest {

    @get:Rule
    val env = TvAndDatabase()
    private val tv get() = env.tv
    private lateinit var controller: ServiceController<TVServerService>
    private val http = OkHttpClient()

    @Before
    fun setUp() {
        // The arguments are the start flags 0 and start id 1.
        controller = Robolectric.buildService(TVServerService::class.java).create().startCommand(0, 1)
        // Requests fail with a connection error until the server has bound its port. `runCatching`
        // turns those failures into another poll.
        waitFor("the web remote") { runCatching { get("/status") }.getOrNull()?.first == 200 }
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    /**
     * Each pair becomes a request header, which lets tests send `Origin` and `Sec-Fetch-Site`
     * values.
     */
    private fun call(path: String, vararg headers: Pair<String, String>): Response =
        http.newCall(Request.Builder().url("http://127.0.0.1:${controller.get().getServerPort()}$path")
            .apply { headers.forEach { (name, value) -> header(name, value) } }.build()).execute()

    /**
     * `use` closes the response after the body is read, so no connection stays open between calls.
     */
    private fun get(path: String): Pair<Int, String> = call(path).use { it.code to it.body!!.string() }

    @Test
    fun servesTheRemotePageAndStatus() {
        val (code, page) = get("/")
        assertEquals(200, code)
        assertTrue(page.contains("TV Remote Control") && page.contains("sendCommand('wakeup')"))
        val status = JSONObject(get("/status").second)
        assertEquals(controller.get().getServerPort(), status.getInt("server_port"))
        assertTrue(status.getJSONArray("actions").toString().contains("\"wakeup\""))
        // Paths the server does not handle answer 404.
        assertEquals(404, get("/nothing").first)
    }

    @Test
    fun pingProbesTheTv() {
        val online = JSONObject(get("/ping/127.0.0.2").second)
        assertEquals("online", online.getString("status"))
        assertEquals(1717, online.getInt("port"))
        // The unreachable address is reported as offline rather than as an HTTP error.
        assertEquals("offline", JSONObject(get("/ping/127.0.0.9").second).getString("status"))
    }

    @Test
    fun tvCommandsAreForwardedWithTheirParameters() {
        // Query parameters are passed on decoded, so `%20` reaches the TV as a space.
        val (code, body) = get("/tv/127.0.0.2/timer?duration=30s&text=Sisa%20waktu")
        assertEquals(200, code)
        val result = JSONObject(body)
        assertTrue(result.getBoolean("success"))
        assertEquals("timer", result.getString("action"))
        assertEquals(mapOf("duration" to "30s", "text" to "Sisa waktu"), tv.requests().last().params())
        // A path without an action, or a TV that does not answer, both give 400.
        assertEquals(400, get("/tv/127.0.0.2").first)
        assertEquals(400, get("/tv/127.0.0.9/sleep").first)
    }

    @Test
    fun anotherSitesPageIsRefusedAndOnlyTheServersOwnOriginIsAllowed() {
        // A foreign `Origin` or a cross-site fetch is refused with 403 before anything is
        // forwarded, which is why the TV never records `/sleep`.
        assertEquals(403, call("/tv/127.0.0.2/sleep", "Origin" to "http://elsewhere.example").use { it.code })
        assertEquals(403, call("/tv/127.0.0.2/sleep", "Sec-Fetch-Site" to "cross-site").use { it.code })
        assertFalse(tv.paths().contains("/sleep"))
        val own = "http://127.0.0.1:${controller.get().getServerPort()}"
        call("/tv/127.0.0.2/sleep", "Origin" to own, "Sec-Fetch-Site" to "same-origin").use {
            assertEquals(200, it.code)
            // For its own origin the server echoes that origin in `Access-Control-Allow-Origin`.
            assertEquals(own, it.header("Access-Control-Allow-Origin"))
        }
        assertTrue(tv.paths().contains("/sleep"))
    }

    @Test
    fun notificationOffersOpenWebAndStopServerWhichStopsIt() {
        val service = controller.get()
        val notification: Notification = shadowOf(service).lastForegroundNotification
        assertEquals(listOf("Open Web", "Stop Server"), notification.actions.map { it.title.toString() })
        // A start with the `STOP_SERVICE` action, the same one the notification's stop button
        // uses, makes the service stop itself.
        service.onStartCommand(Intent(service, TVServerService::class.java).setAction("STOP_SERVICE"), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
