/*
 * Runs an Android foreground service that hosts an embedded NanoHTTPD web server, which relays
 * remote-control commands from a browser page to a TV on the local network. onCreate creates the
 * notification channel and launches the server on an IO coroutine, which picks a free port, starts
 * TVHttpServer and refreshes the notification with the device's Wi-Fi address. Each request is
 * checked against its Origin and routed by path. For /ping/ and /tv/ paths, the handler blocks
 * while OkHttp probes the TV on ports 1717 and then 1718, and for commands it forwards the action
 * with its query parameters. serverPort is shared state: startServer sets it, and the
 * notification, the status JSON and the served page read it.
 */
package com.valrolix.tvserverandroid

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import fi.iki.elonen.NanoHTTPD

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * A client in the same process binds through LocalBinder, while starts go through onStartCommand,
 * which puts the service in the foreground.
 */
class TVServerService : Service() {

    /**
     * Stays null until the start coroutine builds the server, so onDestroy's null-safe stop does
     * nothing before then.
     */
    private var httpServer: TVHttpServer? = null
    private val binder = LocalBinder()
    /**
     * Preferred value only. The start coroutine overwrites it on an IO thread, so anything read
     * before then, such as the first notification, shows 5000.
     */
    private var serverPort = 5000 // Default port
    /**
     * With SupervisorJob, a failing child does not cancel the scope. Dispatchers.IO suits the
     * blocking socket binds in findAvailablePort. The scope lives until onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // OkHttpClient untuk HTTP requests
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(5L, TimeUnit.SECONDS)
        .build()

    /**
     * NOTIFICATION_ID is shared by startForeground and the later notify call, so the update
     * replaces the foreground notification instead of adding a second one.
     */
    companion object {
        private const val CHANNEL_ID = "tv_server_channel"
        private const val NOTIFICATION_ID = 1
        private const val TIMEOUT = 5000
        // The order matters: findWorkingTVPort tries 1717 first and 1718 only if that fails. The
        // same list is echoed as tested_ports in the offline and error JSON.
        private val TV_PORTS = listOf(1717, 1718)
    }

    /**
     * Hands the running instance to a bound client, which can then call getServerPort directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): TVServerService = this@TVServerService
    }

    /**
     * Every bind receives the same binder object.
     */
    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Returns the field as it stands, which is still 5000 if the start coroutine has not picked a
     * port yet.
     */
    fun getServerPort(): Int = serverPort

    /**
     * The channel must exist before any notification that uses CHANNEL_ID is posted. startServer
     * returns at once, and the port search runs asynchronously.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startServer()
    }

    // Add START_STICKY for auto-restart capability
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which a sticky restart delivers, falls into the else branch and brings
        // the service back to the foreground.
        when (intent?.action) {
            "STOP_SERVICE" -> {
                Log.i("TVServer", "🛑 Stop service requested from notification")
                // stopSelf leads to onDestroy, which stops the HTTP server. START_NOT_STICKY keeps
                // the system from recreating the service after this stop.
                stopSelf()
                return START_NOT_STICKY
            }
            else -> {
                // The notification built here embeds serverPort as it is at this moment;
                // startServer posts a corrected one once the real port is bound.
                startForeground(NOTIFICATION_ID, createNotification())
                Log.i("TVServer", "🚀 Service started with START_STICKY")
                return START_STICKY // Auto-restart if killed by system
            }
        }
    }

    /**
     * Stopping NanoHTTPD releases its listening socket. Cancelling the scope stops a start
     * coroutine that is still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        httpServer?.stop()
        serviceScope.cancel()
    }

    // Handle system kill and restart
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.i("TVServer", "📱 Task removed, restarting service...")

        // Restart service when task is removed
        val restartIntent = Intent(applicationContext, TVServerService::class.java)
        // The intent carries no action, so when the alarm fires, onStartCommand takes the start
        // branch. FLAG_ONE_SHOT lets this PendingIntent be used only once.
        val restartPendingIntent = PendingIntent.getService(
            applicationContext,
            1,
            restartIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
        // ELAPSED_REALTIME counts from boot and does not wake the device, so the restart is due
        // about 1000 ms after removal, or on the next wake if the device sleeps.
        alarmManager.set(
            android.app.AlarmManager.ELAPSED_REALTIME,
            android.os.SystemClock.elapsedRealtime() + 1000,
            restartPendingIntent
        )
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions, the builder's
        // PRIORITY_LOW plays the role of IMPORTANCE_LOW.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "TV Server",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "TV Remote Control Server"
                setShowBadge(false)
            }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The three PendingIntents use distinct request codes 0, 1 and 2, so FLAG_UPDATE_CURRENT
     * refreshes each one's extras without one replacing another.
     */
    private fun createNotification(): Notification {
        // Intent for opening the app
        val openAppIntent = Intent(this, MainActivity::class.java)
        val openAppPendingIntent = PendingIntent.getActivity(
            this, 0, openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Intent for stopping the service
        val stopIntent = Intent(this, TVServerService::class.java).apply {
            // onStartCommand matches this exact string to stop the service instead of restarting
            // it.
            action = "STOP_SERVICE"
        }
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Intent for opening web interface
        val webIntent = Intent(Intent.ACTION_VIEW).apply {
            // Points at this device's Wi-Fi address and the current port, so the action opens the
            // same page that "/" serves.
            data = Uri.parse("http://${getDeviceIpAddress()}:$serverPort")
        }
        val webPendingIntent = PendingIntent.getActivity(
            this, 2, webIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val serverUrl = "http://${getDeviceIpAddress()}:$serverPort"

        // setOngoing keeps the user from swiping the notification away, and VISIBILITY_PUBLIC
        // shows its full content on the lock screen, URL included.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TV Remote Server")
            .setContentText("Tap to open app • $serverUrl")
            .setSmallIcon(R.drawable.ic_tv_server)
            .setContentIntent(openAppPendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(
                android.R.drawable.ic_menu_view,
                "Open Web",
                webPendingIntent
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop Server",
                stopPendingIntent
            )
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("TV Remote Server is running\n\nTap notification to open app\nTap 'Open Web' to access web interface\nTap 'Stop Server' to stop service\n\nServer: $serverUrl"))
            .build()
    }

    /**
     * WifiInfo reports an IPv4 address as an int, and Formatter turns it into dotted form. With no
     * Wi-Fi address, that int is 0 and the result is 0.0.0.0.
     */
    private fun getDeviceIpAddress(): String {
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        return android.text.format.Formatter.formatIpAddress(wifiInfo.ipAddress)
    }

    private fun startServer() {
        // The whole start sequence runs on an IO thread, so serverPort and httpServer are written
        // off the main thread.
        serviceScope.launch {
            try {
                // Find available port to avoid conflicts
                serverPort = findAvailablePort(5000)

                // Always use HTTP for simplicity on Android
                // HTTPS can be set up via reverse proxy if needed
                httpServer = TVHttpServer(serverPort)
                Log.i("TVServer", "🌐 Running HTTP server (for HTTPS access, use a reverse proxy)")

                // start binds the socket and hands requests to NanoHTTPD's own threads. A bind
                // failure throws into the catch below.
                httpServer?.start()
                Log.i("TVServer", "🚀 TV Remote Control Server started on port $serverPort")
                Log.i("TVServer", "📱 Local access: http://localhost:$serverPort")
                Log.i("TVServer", "🌐 Network access: http://${getDeviceIpAddress()}:$serverPort")

                // Update notification
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Reposting under the same ID swaps the placeholder URL for the one with the port
                // actually bound.
                notificationManager.notify(NOTIFICATION_ID, createNotification())

            } catch (e: Exception) {
                // Reached on any failure, including the RuntimeException from findAvailablePort
                // once every candidate is taken.
                Log.e("TVServer", "Failed to start server: ${e.message}")
                // With no server running, the service and its notification go too
                stopSelf()
            }
        }
    }

    /**
     * Tries ports in three tiers: the preferred port, then eight fixed alternatives in list order,
     * then up to 50 random picks. For example, if 5000 is busy and 5001 is free, the result is
     * 5001.
     */
    private fun findAvailablePort(startPort: Int): Int {
        // Try the preferred port first
        if (isPortAvailable(startPort)) {
            return startPort
        }

        Log.i("TVServer", "Port $startPort is busy, finding alternative...")

        // Try common alternative ports
        val alternativePorts = listOf(5001, 5002, 8000, 8080, 8888, 3000, 3001, 4000)

        for (port in alternativePorts) {
            if (isPortAvailable(port)) {
                Log.i("TVServer", "Found available port: $port")
                return port
            }
        }

        // If all else fails, try random ports in range 5000-9999
        repeat(50) {
            // Picks are independent, so a port already tried, or the same port twice, can come up
            // again within the 50 attempts.
            val port = (5000..9999).random()
            if (isPortAvailable(port)) {
                Log.i("TVServer", "Found random available port: $port")
                return port
            }
        }

        // Thrown only after 1 + 8 + 50 failed binds.
        throw RuntimeException("Could not find any available port")
    }

    private fun isPortAvailable(port: Int): Boolean {
        return try {
            // Opening a ServerSocket on the port binds it on all interfaces. use closes it at
            // once, so a successful bind means true. A BindException or other IOException means
            // false.
            java.net.ServerSocket(port).use { true }
        } catch (e: java.io.IOException) {
            false
        }
    }

    /**
     * As an inner class, it reads the service's serverPort and httpClient. NanoHTTPD calls serve
     * on its own request threads, one call per request.
     */
    private inner class TVHttpServer(port: Int) : NanoHTTPD(port) {

        override fun serve(session: IHTTPSession): Response {
            val uri = session.uri
            val method = session.method
            val params = session.parms

            Log.d("TVServer", "${session.remoteIpAddress} - $method $uri")

            // Only the remote page that this server serves may drive it: a request that another
            // site's page sends is refused, preflight included
            val ownOrigin = "http://${session.headers["host"]}"
            // A same-origin fetch from the page may send no Origin header; a null origin passes,
            // as do clients such as curl that send neither header.
            val origin = session.headers["origin"]
            if ((origin != null && origin != ownOrigin) || session.headers["sec-fetch-site"] == "cross-site") {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden")
            }

            // Answer CORS preflight requests directly
            if (method == Method.OPTIONS) {
                // Only preflights from the own origin get this far, and they are answered with an
                // empty 200 plus the CORS headers, never routed.
                val response = newFixedLengthResponse(Response.Status.OK, "text/plain", "")
                response.addCORSHeaders(ownOrigin)
                return response
            }

            // "/" and "/status" match exactly, while /ping/ and /tv/ match as prefixes. An
            // exception from any handler becomes a 500 whose body carries the exception message.
            val response = try {
                when {
                    uri == "/" -> serveInterface()
                    uri.startsWith("/ping/") -> handlePing(uri)
                    uri.startsWith("/tv/") -> handleCommand(uri, params)
                    uri == "/status" -> handleStatus()
                    else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
                }
            } catch (e: Exception) {
                Log.e("TVServer", "Error handling request: ${e.message}")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Server Error: ${e.message}")
            }

            // Every routed response gets the headers, 404s and 500s included. The allowed origin
            // is the server's own, never "*", which a credentialed request would require.
            response.addCORSHeaders(ownOrigin)
            return response
        }

        /**
         * Returns the same response so it can be chained. Max-Age 86400 seconds lets a browser
         * cache the preflight answer for a day.
         */
        private fun Response.addCORSHeaders(ownOrigin: String): Response {
            addHeader("Access-Control-Allow-Origin", ownOrigin)
            addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD, PATCH")
            addHeader("Access-Control-Allow-Headers",
                "Origin, X-Requested-With, Content-Type, Accept, Authorization, Cache-Control, Pragma")
            addHeader("Access-Control-Allow-Credentials", "true")
            addHeader("Access-Control-Max-Age", "86400") // 24 hours
            addHeader("Access-Control-Expose-Headers", "Content-Length, Content-Range")
            return this
        }

        private fun serveInterface(): Response {
            val html = getWebInterfaceHTML()
            return newFixedLengthResponse(Response.Status.OK, "text/html", html)
        }

        private fun handlePing(uri: String): Response {
            val ip = uri.substringAfterLast("/")

            val result = runBlocking {
                findWorkingTVPort(ip)
            }

            // Online gives {"status":"online","ip":...,"port":1717}. Offline gives tested_ports
            // [1717,1718] in place of port.
            val json = if (result != null) {
                JSONObject().apply {
                    put("status", "online")
                    put("ip", ip)
                    put("port", result)
                }
            } else {
                JSONObject().apply {
                    put("status", "offline")
                    put("ip", ip)
                    put("tested_ports", JSONArray(TV_PORTS))
                }
            }

            Log.d("TVServer", "Ping result for $ip: $json")
            return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString())
        }

        private fun handleCommand(uri: String, params: Map<String, String>): Response {
            val parts = uri.split("/")
            if (parts.size < 4) {
                return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST,
                    "application/json",
                    JSONObject().put("error", "Invalid path").toString()
                )
            }

            val ip = parts[2]
            val action = parts[3]

            // No port is cached between requests, so every command first repeats the probe that
            // /ping/ did.
            val port = runBlocking {
                findWorkingTVPort(ip)
            }

            if (port == null) {
                val errorJson = JSONObject().apply {
                    put("error", "TV not found at $ip")
                    put("tested_ports", JSONArray(TV_PORTS))
                }
                Log.w("TVServer", "TV not found at $ip")
                // Unreachable TVs get a 400 with tested_ports, while a reached TV that rejects the
                // command still yields a 200 whose body carries success false.
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", errorJson.toString())
            }

            // The request's query parameters pass through unchanged, apart from encoding, to the
            // TV as its query string.
            val result = runBlocking {
                sendTVCommand(ip, port, action, params)
            }

            val responseJson = JSONObject().apply {
                // Both branches of sendTVCommand set success, so getBoolean cannot miss here.
                put("success", result.getBoolean("success"))
                // A failed command carries no status code
                put("status", result.optInt("status"))
                put("ip", ip)
                put("port", port)
                put("action", action)
                // The key exists only when the catch branch set a non-null message, because
                // org.json's put with a null value removes the key.
                if (result.has("error")) {
                    put("error", result.getString("error"))
                }
            }

            Log.d("TVServer", "Command result: $responseJson")
            return newFixedLengthResponse(Response.Status.OK, "application/json", responseJson.toString())
        }

        /**
         * The action list is a fixed list returned to callers; handleCommand does not consult it
         * and forwards whatever action segment arrives.
         */
        private fun handleStatus(): Response {
            val statusJson = JSONObject().apply {
                put("service", "Simple TV Remote")
                put("version", "2.0")
                put("status", "running")
                put("server_port", this@TVServerService.serverPort)
                put("tv_ports", JSONArray(TV_PORTS))
                put("actions", JSONArray(listOf(
                    "power", "home", "back", "menu", "text", "image", "timer", "sleep", "wakeup", "remove",
                    "up", "down", "left", "right", "enter", "volume_up", "volume_down", "mute", "channel_up", "channel_down"
                )))
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", statusJson.toString())
        }

        /**
         * Probes the ports one after another and returns the first that answers, so 1718 is
         * reached only after 1717 fails or times out. Returns null when neither answers.
         */
        suspend fun findWorkingTVPort(ip: String): Int? {
            Log.i("TVServer", "Testing TV connection to $ip on ports $TV_PORTS")

            for (port in TV_PORTS) {
                Log.i("TVServer", "Testing $ip:$port")
                val success = testTVConnection(ip, port)
                if (success) {
                    Log.i("TVServer", "Success: $ip:$port is working")
                    return port
                } else {
                    Log.i("TVServer", "Failed: $ip:$port not responding")
                }
            }

            Log.w("TVServer", "No working ports found for $ip")
            return null
        }

        /**
         * True only for a 2xx answer to GET /ping. A refused connection, a timeout, or an IP that
         * makes the URL unparseable all throw, and the catch turns that into false.
         */
        private suspend fun testTVConnection(ip: String, port: Int): Boolean {
            return try {
                val url = "http://$ip:$port/ping"
                val request = Request.Builder().url(url).build()

                val response = httpClient.newCall(request).execute()
                val success = response.isSuccessful
                response.close()
                success
            } catch (e: Exception) {
                Log.d("TVServer", "TV connection test failed for $ip:$port - ${e.message}")
                false
            }
        }

        suspend fun sendTVCommand(ip: String, port: Int, action: String, params: Map<String, String>): JSONObject {
            return try {
                var url = "http://$ip:$port/$action"

                if (params.isNotEmpty()) {
                    val queryString = params.entries.joinToString("&") { "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" }
                    url += "?$queryString"
                }

                Log.i("TVServer", "Sending command: $url")

                val request = Request.Builder().url(url).build()
                val response = httpClient.newCall(request).execute()

                Log.i("TVServer", "Command response: ${response.code}")

                // Only the status code is read. The response is closed inside apply, after its
                // code has been taken, without reading the body.
                JSONObject().apply {
                    put("success", response.isSuccessful)
                    put("status", response.code)
                    response.close()
                }
            } catch (e: Exception) {
                // The failure object has success false and error, with no status, which is why
                // handleCommand reads status with optInt and so gets 0.
                Log.e("TVServer", "Command failed: ${e.message}")
                JSONObject().apply {
                    put("success", false)
                    put("error", e.message)
                }
            }
        }

        /**
         * Rebuilt on every request to "/", so the page shows the current serverPort. Its script
         * calls /ping/{ip}, keeps the returned ip and port, and then sends /tv/{ip}/{action} with
         * a URLSearchParams query; the stored port is only displayed, since the server probes
         * again for each command.
         */
        private fun getWebInterfaceHTML(): String {
            // Inside this Kotlin raw string, $serverPort is interpolated on the server, while each
            // JavaScript template placeholder is written as ${"$"}{...} so that a literal dollar
            // sign reaches the browser. trimIndent strips the shared leading indentation.
            return """
<!DOCTYPE html>
<html>
<head>
    <title>TV Remote Control</title>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <style>
        * { margin: 0; padding: 0; box-sizing: border-box; }
        body { 
            font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
            background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
            min-height: 100vh; padding: 20px; display: flex; align-items: center; justify-content: center;
        }
        .container { 
            background: white; border-radius: 20px; padding: 30px; width: 100%; max-width: 400px;
            box-shadow: 0 20px 40px rgba(0,0,0,0.1); backdrop-filter: blur(10px);
        }
        .header { text-align: center; margin-bottom: 30px; }
        .header h1 { color: #333; font-size: 24px; margin-bottom: 10px; }
        .header p { color: #666; font-size: 14px; }
        .server-info { 
            background: #e3f2fd; border: 2px solid #2196f3; border-radius: 10px; 
            padding: 10px; margin-top: 15px; font-size: 14px; color: #1565c0; font-weight: 500;
        }
        .server-info span { font-weight: 700; color: #0d47a1; }
        .form-group { margin-bottom: 20px; }
        .form-group label { display: block; margin-bottom: 8px; color: #333; font-weight: 500; }
        .form-group input, .form-group select { 
            width: 100%; padding: 12px; border: 2px solid #e1e5e9; border-radius: 10px;
            font-size: 16px; transition: all 0.3s ease;
        }
        .form-group input:focus, .form-group select:focus { 
            outline: none; border-color: #667eea; transform: translateY(-2px);
            box-shadow: 0 5px 15px rgba(102, 126, 234, 0.2);
        }
        .btn { 
            width: 100%; padding: 12px; border: none; border-radius: 10px; font-size: 16px;
            font-weight: 600; cursor: pointer; transition: all 0.3s ease; margin-bottom: 10px;
        }
        .btn-primary { background: #667eea; color: white; }
        .btn-primary:hover { background: #5a6fd8; transform: translateY(-2px); }
        .btn-success { background: #51cf66; color: white; }
        .btn-success:hover { background: #40c057; transform: translateY(-2px); }
        .btn-danger { background: #ff6b6b; color: white; }
        .btn-danger:hover { background: #fa5252; transform: translateY(-2px); }
        .btn-warning { background: #ffd43b; color: white; }
        .btn-warning:hover { background: #fab005; transform: translateY(-2px); }
        .controls { display: grid; grid-template-columns: 1fr 1fr; gap: 10px; margin: 20px 0; }
        .status { 
            padding: 15px; border-radius: 10px; text-align: center; margin-top: 20px;
            transition: all 0.3s ease; background: #f8f9fa; border: 2px solid #e9ecef;
        }
        .status.success { background: #d1f2d1; border-color: #51cf66; color: #2b8a3e; }
        .status.error { background: #ffd1d1; border-color: #ff6b6b; color: #c92a2a; }
        .status.loading { background: #e3f2fd; border-color: #2196f3; color: #1565c0; }
        .developer-info {
            background: #f8f9fa; border-radius: 10px; padding: 15px; margin-top: 20px;
            text-align: center; font-size: 14px; color: #666;
        }
        .developer-info strong { color: #333; }
    </style>
</head>
<body>
    <div class="container">
        <div class="header">
            <h1>TV Remote Control</h1>
            <p>Android Server Edition</p>
            <div id="serverInfo" class="server-info">
                Server running on port: <span id="serverPort">$serverPort</span>
            </div>
        </div>
        
        <div class="form-group">
            <label>TV IP Address</label>
            <input type="text" id="tvIp" value="192.168.1.8" placeholder="192.168.1.8">
        </div>
        
        <button class="btn btn-primary" onclick="connectTV()">Connect to TV</button>
        
        <div class="form-group">
            <label>Text Message</label>
            <input type="text" id="textInput" placeholder="Enter message...">
        </div>
        
        <div class="form-group">
            <label>Image URL</label>
            <input type="text" id="imageInput" placeholder="https://example.com/image.jpg">
        </div>
        
        <div class="controls">
            <button class="btn btn-success" onclick="sendText()">Send Text</button>
            <button class="btn btn-success" onclick="sendImage()">Send Image</button>
            <button class="btn btn-warning" onclick="sendTimer()">Timer 30s</button>
            <button class="btn btn-danger" onclick="sendCommand('sleep')">Sleep TV</button>
        </div>
        
        <div class="controls">
            <button class="btn btn-warning" onclick="sendCommand('remove')">Remove Popup</button>
            <button class="btn btn-primary" onclick="sendCommand('wakeup')">Wake TV</button>
        </div>
        
        <button class="btn btn-primary" onclick="sendCommand('home')">Home</button>
        
        <div id="status" class="status">Ready to connect...</div>
        
        <div class="developer-info">
            <strong>Developer:</strong> Alex Sample<br>
            <strong>Website:</strong> remote.example<br>
            <strong>Contact:</strong> 080000000000
        </div>
    </div>

    <script>
        let connectedIP = '';
        let connectedPort = null;
        
        function showStatus(message, type = 'info') {
            const status = document.getElementById('status');
            status.textContent = message;
            status.className = `status ${"$"}{type}`;
            
            if (type !== 'error' && type !== 'success') {
                setTimeout(() => {
                    status.className = 'status';
                    status.textContent = connectedIP ? `Connected to ${"$"}{connectedIP}:${"$"}{connectedPort}` : 'Ready to connect...';
                }, 3000);
            }
        }
        
        async function connectTV() {
            const ip = document.getElementById('tvIp').value.trim();
            if (!ip) {
                showStatus('Please enter TV IP address', 'error');
                return;
            }
            
            showStatus('Connecting...', 'loading');
            
            try {
                const response = await fetch(`/ping/${"$"}{ip}`);
                const data = await response.json();
                
                if (data.status === 'online') {
                    connectedIP = data.ip;
                    connectedPort = data.port;
                    showStatus(`Connected to ${"$"}{ip}:${"$"}{data.port}`, 'success');
                } else {
                    connectedIP = '';
                    connectedPort = null;
                    showStatus(`Connection failed. Tried ports: ${"$"}{data.tested_ports}`, 'error');
                }
            } catch (error) {
                connectedIP = '';
                connectedPort = null;
                showStatus(`Connection error: ${"$"}{error.message}`, 'error');
            }
        }
        
        async function sendCommand(action, params = {}) {
            if (!connectedIP) {
                showStatus('Please connect to TV first', 'error');
                return;
            }
            
            const paramStr = new URLSearchParams(params).toString();
            const url = `/tv/${"$"}{connectedIP}/${"$"}{action}${"$"}{paramStr ? '?' + paramStr : ''}`;
            
            try {
                const response = await fetch(url);
                const data = await response.json();
                
                if (data.success) {
                    showStatus(`Command '${"$"}{action}' sent successfully`, 'success');
                } else {
                    showStatus(`Command failed: ${"$"}{data.error}`, 'error');
                }
            } catch (error) {
                showStatus(`Error: ${"$"}{error.message}`, 'error');
            }
        }
        
        async function sendTimer() {
            await sendCommand('timer', { duration: '30s', text: 'Timer 30 detik' });
        }
        
        async function sendText() {
            const text = document.getElementById('textInput').value.trim();
            if (!text) {
                showStatus('Please enter text message', 'error');
                return;
            }
            await sendCommand('text', { text: text });
            document.getElementById('textInput').value = '';
        }
        
        async function sendImage() {
            const url = document.getElementById('imageInput').value.trim();
            if (!url) {
                showStatus('Please enter image URL', 'error');
                return;
            }
            await sendCommand('image', { url: url });
            document.getElementById('imageInput').value = '';
        }
    </script>
</body>
</html>
            """.trimIndent()
        }
    }
}
