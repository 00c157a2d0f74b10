/*
 * Runs one remote-desktop session over a WebSocket. It opens the connection, answers the server's
 * hello with either a pair or an auth request, and then sends mouse, text, key, quality and
 * monitor messages as JSON while drawing binary image frames into RemoteDesktopView. Server
 * messages arrive on OkHttp's threads and are handed to the UI thread before they touch views,
 * dialogs or the store. Orientation, trackpad mode and the touch and keyboard options are read
 * from DeviceTrustStore at start and written back when toggled, so they carry over to later
 * sessions.
 */
package com.dorroto.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Holds the socket, the authentication state taken from the intent and the hello message, and the
 * monitor list shared by the picker dialog and the screen button label.
 */
class RemoteSessionActivity : AppCompatActivity() {
    private lateinit var desktopView: RemoteDesktopView
    private lateinit var tvStatusBanner: TextView
    private lateinit var layoutKeyboardBar: LinearLayout
    private lateinit var etTypeText: EditText
    private lateinit var btnModeToggle: Button
    private lateinit var btnScreenSelect: Button
    private lateinit var btnRotate: Button
    private lateinit var btnKeyboard: Button
    private lateinit var btnRightClick: Button
    private lateinit var store: DeviceTrustStore

    /**
     * Zero-based monitor index, where -1 means all screens combined. The button shows index+1, so
     * 1 is labelled "S2" and -1 is labelled "All".
     */
    private var selectedMonitorIndex: Int = 0
    /**
     * Starts false, so the first tap on the quality button sends the HD preset.
     */
    private var highQuality = false
    /**
     * Filled only from a server "monitors" array. While it is empty, the picker offers two fixed
     * fallback entries instead.
     */
    private val availableMonitors = mutableListOf<Pair<Int, String>>() // Index, Name

    private var isLandscape = true
    /**
     * Stays null if the URL cannot be parsed. Every send goes through ?., so messages are dropped
     * while it is null.
     */
    private var webSocket: WebSocket? = null
    /**
     * Set from each hello and signed in sendAuthRequest. A retry with a password therefore signs
     * the same challenge again.
     */
    private var lastChallenge = ""
    /**
     * "pair" selects the pairing request on hello. Any other value selects device authentication.
     */
    private var mode = "auth"
    private var pairingCode = ""
    private var initialPassword = ""
    private var serverUrl = ""

    /**
     * A read timeout of 0 disables it, so quiet periods between frames do not end the socket, and
     * a ping every 20 s keeps the link checked. The client's dispatcher is shut down in onDestroy.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the device display awake for the whole session.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_remote_session)

        // Setup Fullscreen
        enableImmersiveFullScreen()

        store = DeviceTrustStore(this)
        desktopView = findViewById(R.id.remoteDesktopView)
        tvStatusBanner = findViewById(R.id.tvStatusBanner)
        layoutKeyboardBar = findViewById(R.id.layoutKeyboardBar)
        etTypeText = findViewById(R.id.etTypeText)
        btnModeToggle = findViewById(R.id.btnModeToggle)
        btnScreenSelect = findViewById(R.id.btnScreenSelect)
        btnRotate = findViewById(R.id.btnRotate)
        btnKeyboard = findViewById(R.id.btnKeyboard)
        btnRightClick = findViewById(R.id.btnRightClick)

        // The orientation is restored from the store before any toggle can change it.
        isLandscape = store.defaultLandscape
        applyOrientation()

        // Both flags must be set before applyControlVisibility, because that method reads them to
        // label and show the buttons.
        desktopView.trackpadMode = store.mouseModeDefault
        desktopView.touchInputEnabled = store.touchEnabled
        applyControlVisibility()

        // Orientation & Right-Click
        btnRotate.setOnClickListener {
            // Each tap flips the orientation and persists it, so the next session opens in the
            // same orientation.
            isLandscape = !isLandscape
            store.defaultLandscape = isLandscape
            applyOrientation()
        }
        btnRightClick.setOnClickListener { desktopView.triggerRightClick() }

        // Zooming actions
        findViewById<Button>(R.id.btnZoomIn).setOnClickListener {
            desktopView.zoomIn()
            // The percent is read after zooming, so the toast shows the new level.
            Toast.makeText(this, "Zoom: ${desktopView.getZoomPercent()}%", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnZoomOut).setOnClickListener {
            desktopView.zoomOut()
            Toast.makeText(this, "Zoom: ${desktopView.getZoomPercent()}%", Toast.LENGTH_SHORT).show()
        }

        // Hide/Show Top Toolbar actions
        val topBar = findViewById<View>(R.id.topToolbarScroll)
        val showBarBtn = findViewById<Button>(R.id.btnShowBar)
        // Hiding the toolbar also reapplies immersive mode, so system bars revealed by a swipe are
        // hidden again.
        findViewById<Button>(R.id.btnHideBar).setOnClickListener {
            topBar.visibility = View.GONE
            showBarBtn.visibility = View.VISIBLE
            enableImmersiveFullScreen()
        }
        showBarBtn.setOnClickListener {
            topBar.visibility = View.VISIBLE
            showBarBtn.visibility = View.GONE
        }

        // Monitor select
        btnScreenSelect.setOnClickListener {
            // The picker opens right away from the current availableMonitors. The server's reply
            // only refreshes the list and the button label, which the next opening of the picker
            // reflects.
            val msg = JSONObject().apply { put("type", "get_monitors") }
            sendJson(msg)
            showMonitorPickerDialog()
        }

        // With no extra, mode falls back to "auth" and the URL falls back to the last stored
        // server URL. The pairing code and password default to empty.
        mode = intent.getStringExtra("mode") ?: "auth"
        serverUrl = intent.getStringExtra("url") ?: store.serverUrl
        pairingCode = intent.getStringExtra("pairingCode") ?: ""
        initialPassword = intent.getStringExtra("password") ?: ""

        // Each pointer event becomes one "mouse" message with normalized coordinates. The "delta"
        // key is added only when it is non-zero, so plain moves and clicks carry no delta.
        desktopView.mouseListener = object : RemoteDesktopView.MouseListener {
            override fun onMouseEvent(action: String, normX: Double, normY: Double, delta: Int) {
                val obj = JSONObject().apply {
                    put("type", "mouse")
                    put("action", action)
                    put("x", normX)
                    put("y", normY)
                    if (delta != 0) put("delta", delta)
                }
                webSocket?.send(obj.toString())
            }
        }

        // Keyboard toggle button
        btnKeyboard.setOnClickListener {
            // When the keyboard option is off, the bar is never opened and the toast points to the
            // option instead.
            if (!store.keyboardEnabled) {
                Toast.makeText(this, "Keyboard is set to OFF (enable in Options)", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            layoutKeyboardBar.visibility = if (layoutKeyboardBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        findViewById<Button>(R.id.btnSendText).setOnClickListener {
            // Empty text is not sent. After sending, the field is cleared even if no socket
            // exists.
            val text = etTypeText.text.toString()
            if (text.isNotEmpty()) {
                val msg = JSONObject().apply { put("type", "text"); put("text", text) }
                sendJson(msg)
                etTypeText.text.clear()
            }
        }
        findViewById<Button>(R.id.btnSendEnter).setOnClickListener { sendSpecialKey("ENTER") }
        findViewById<Button>(R.id.btnSendBackspace).setOnClickListener { sendSpecialKey("BACKSPACE") }
        findViewById<Button>(R.id.btnSpecialKeys).setOnClickListener { showSpecialKeysMenu() }

        // Toggle Mouse and Touch Mode (with Yes/No Option checking)
        btnModeToggle.setOnClickListener {
            // Switching into mouse mode is always allowed. Switching into touch mode needs
            // store.touchEnabled, otherwise the mode stays as it is and only a toast is shown. The
            // chosen mode is persisted as the default in both cases.
            if (!desktopView.trackpadMode) {
                // Switch TO Mouse Mode (Mouse is ALWAYS allowed)
                desktopView.trackpadMode = true
                store.mouseModeDefault = true
            } else {
                // Switch TO Touch Mode - check Yes/No security option
                if (store.touchEnabled) {
                    desktopView.trackpadMode = false
                    store.mouseModeDefault = false
                } else {
                    Toast.makeText(this, "Touch is disabled (Yes/No in Options)", Toast.LENGTH_SHORT).show()
                }
            }
            applyControlVisibility()
        }
        findViewById<Button>(R.id.btnQuality).setOnClickListener {
            // Flips between two presets. The first tap sends quality 75, fps 18 and maxWidth 1600,
            // and the next tap sends 48, 12 and 1080.
            highQuality = !highQuality
            val msg = JSONObject().apply {
                put("type", "quality")
                put("quality", if (highQuality) 75 else 48)
                put("fps", if (highQuality) 18 else 12)
                put("maxWidth", if (highQuality) 1600 else 1080)
            }
            sendJson(msg)
            Toast.makeText(this, if (highQuality) "HD Mode" else "Fast Mode", Toast.LENGTH_SHORT).show()
        }
        // Finishing leads to onDestroy, which closes the socket.
        findViewById<Button>(R.id.btnDisconnect).setOnClickListener { finish() }

        connectWebSocket()
    }

    /**
     * Builds the request from serverUrl and opens the socket. Its listener logs traffic, routes
     * text messages to handleServerJson and binary frames to the view, and reports failures
     * through the error dialog.
     */
    private fun connectWebSocket() {
        tvStatusBanner.text = "Connecting to $serverUrl ..."
        ConnectionLogStore.log("WS", "Connecting ($mode) to $serverUrl | VPN=${DeviceTrustStore.isVpnActive(this)}")

        // Request.Builder.url throws for a malformed URL or an unsupported scheme. In that case
        // the error is logged and shown, and no socket is created.
        val request = try {
            Request.Builder().url(serverUrl).build()
        } catch (ex: Exception) {
            ConnectionLogStore.log("WS_ERR", "Invalid URL '$serverUrl': ${ex.message}")
            showConnectionErrorDialog("Invalid URL: ${ex.message}")
            return
        }

        // newWebSocket returns at once. All callbacks below run on OkHttp's threads, which is why
        // each UI change is wrapped in runOnUiThread.
        webSocket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    ConnectionLogStore.log("WS_OPEN", "WebSocket connected (HTTP ${response.code})")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Keep the device secret out of the copyable connection log
                    val logText = if (text.contains("deviceSecret")) "(message with device secret omitted)" else text.take(180)
                    // Non-secret messages are cut to 180 characters for the log, but the full text
                    // is still parsed.
                    ConnectionLogStore.log("WS_RX", logText)
                    // Parsing runs on the UI thread because every branch of handleServerJson may
                    // update views or show dialogs.
                    runOnUiThread { handleServerJson(text) }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Frame: byte 0 = type (1 = image), byte 1 = locked flag, image data from byte 6
                    val data = bytes.toByteArray()
                    // A frame needs more than 6 bytes to carry at least one image byte. For
                    // example, a 1000-byte frame yields 994 image bytes.
                    if (data.size <= 6) return
                    // Frames of any type other than 1 are ignored.
                    if (data[0] != 1.toByte()) return
                    val locked = data[1] == 1.toByte()
                    val jpegData = data.copyOfRange(6, data.size)
                    // The image is decoded here, off the UI thread. If decoding returns null, the
                    // frame is dropped without changing the view or the banner.
                    val bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size) ?: return
                    runOnUiThread {
                        desktopView.updateFrame(bitmap)
                        // The banner is rewritten on every frame, so it follows the locked flag as
                        // soon as it changes.
                        tvStatusBanner.text = if (locked) {
                            "PC LOCKED • Tap Keys -> Wake / Ctrl+Alt+Del to Unlock"
                        } else {
                            "Connected • ${store.hostName}"
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // The response is null when no HTTP reply was received, and the HTTP part is
                    // then left out. Otherwise a message reads like "ConnectException: <message> |
                    // HTTP 403 Forbidden".
                    val httpInfo = response?.let { " | HTTP ${it.code} ${it.message}" } ?: ""
                    val errMsg = "${t.javaClass.simpleName}: ${t.message}$httpInfo"
                    ConnectionLogStore.log("WS_FAIL", errMsg)
                    runOnUiThread {
                        tvStatusBanner.text = "Failed: ${t.message}"
                        showConnectionErrorDialog(errMsg)
                    }
                }

                // A normal close only updates the banner. Unlike a failure, it shows no dialog and
                // leaves the activity open.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    ConnectionLogStore.log("WS_CLOSED", "Closed ($code): $reason")
                    runOnUiThread { tvStatusBanner.text = "Session closed" }
                }
            }
        )
    }

    /**
     * Showing a dialog on a finishing or destroyed activity can throw, so the method returns early
     * in that case. Both buttons end the activity, and "Copy Log" first copies the full connection
     * log to the clipboard.
     */
    private fun showConnectionErrorDialog(detail: String) {
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle("Connection Failed")
            .setMessage("URL: $serverUrl\n\nError: $detail\n\nTip: Check Windows Firewall (Allow Firewall Port), ensure PC Host is running, or use Cloudflare Tunnel URL.")
            .setPositiveButton("Copy Log") { _, _ ->
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("DorroTo Log", ConnectionLogStore.getFullLog())
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Error log copied!", Toast.LENGTH_SHORT).show()
                finish()
            }
            .setNegativeButton("Close") { _, _ -> finish() }
            .show()
    }

    /**
     * Text that is not valid JSON is ignored. A missing "type" gives "", which, like any unknown
     * type, matches no branch and does nothing.
     */
    private fun handleServerJson(raw: String) {
        val obj = try { JSONObject(raw) } catch (_: Exception) { return }
        when (obj.optString("type")) {
            "hello" -> {
                // The challenge must be stored before the request below, because sendAuthRequest
                // signs it.
                lastChallenge = obj.optString("challenge")
                val hostName = obj.optString("hostName")
                if (hostName.isNotBlank()) store.hostName = hostName
                if (mode == "pair") {
                    sendPairRequest()
                } else {
                    // The first auth attempt carries no password. The server can then ask for one
                    // through auth_require_password.
                    sendAuthRequest("")
                }
            }
            "auth_require_password" -> {
                // The dialog retries authentication with the typed password, using the challenge
                // already stored.
                val serverMsg = obj.optString("message", "IP/VPN changed. Enter Master Password.")
                showConditionalPasswordDialog(serverMsg)
            }
            "auth_pending_pc" -> {
                tvStatusBanner.text = obj.optString("message", "Waiting for PC confirmation...")
            }
            "auth_ok" -> {
                // A blank host name keeps the stored name unchanged, but the banner then ends with
                // an empty name.
                val hostName = obj.optString("hostName")
                if (hostName.isNotBlank()) store.hostName = hostName
                parseMonitorsFromJson(obj)
                tvStatusBanner.text = "Connected • $hostName"
            }
            "pair_ok" -> {
                val sec = obj.optString("deviceSecret")
                val hostName = obj.optString("hostName")
                // The returned secret is stored in DeviceTrustStore, and later sessions in auth
                // mode use the store's signChallenge.
                store.deviceSecret = sec
                if (hostName.isNotBlank()) store.hostName = hostName
                parseMonitorsFromJson(obj)
                tvStatusBanner.text = "Paired & Connected to $hostName!"
                Toast.makeText(this, "Device Trusted! Next time only Fingerprint is needed.", Toast.LENGTH_LONG).show()
            }
            "monitors" -> {
                parseMonitorsFromJson(obj)
            }
            "auth_error", "auth_require_pair" -> {
                val msg = obj.optString("message", "Authentication failed")
                // This dialog cannot be dismissed by tapping outside it, so the only way forward
                // is OK, which ends the activity.
                AlertDialog.Builder(this)
                    .setTitle("DorroTo Security")
                    .setMessage(msg)
                    .setPositiveButton("OK") { _, _ -> finish() }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Sends the pairing code and password that came with the intent, together with this device's
     * id and name.
     */
    private fun sendPairRequest() {
        tvStatusBanner.text = "Pairing trusted device..."
        val msg = JSONObject().apply {
            put("type", "pair")
            put("deviceId", store.getDeviceId())
            put("deviceName", store.deviceName)
            put("pairingCode", pairingCode)
            put("password", initialPassword)
            put("biometricVerified", true)
        }
        sendJson(msg)
    }

    /**
     * The proof is the store's signature over lastChallenge. The password key is added only for a
     * non-empty password, which happens only on the dialog path.
     */
    private fun sendAuthRequest(password: String) {
        val proof = store.signChallenge(lastChallenge)
        val vpnActive = DeviceTrustStore.isVpnActive(this)
        tvStatusBanner.text = if (vpnActive) "Authenticating (VPN detected)..." else "Authenticating..."
        val msg = JSONObject().apply {
            put("type", "auth")
            put("deviceId", store.getDeviceId())
            put("deviceName", store.deviceName)
            put("proof", proof)
            put("biometricVerified", true)
            put("isVpn", vpnActive)
            if (password.isNotEmpty()) {
                put("password", password)
            }
        }
        sendJson(msg)
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Verify resends auth with the typed
     * text, and an empty entry sends auth with no password field. Cancel ends the activity.
     */
    private fun showConditionalPasswordDialog(message: String) {
        val input = EditText(this).apply {
            hint = "Master Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle("Security Verification Required")
            .setMessage(message)
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("Verify") { _, _ ->
                sendAuthRequest(input.text.toString())
            }
            .setNegativeButton("Cancel") { _, _ -> finish() }
            .show()
    }

    /**
     * Without a "monitors" array, the list and the selection stay as they are. Entries that are
     * not objects are skipped. The index defaults to the position and the name to its 1-based
     * label, so [{"name":"A"},{"index":3}] gives (0,"A") and (3,"Screen 2").
     */
    private fun parseMonitorsFromJson(obj: JSONObject) {
        val arr = obj.optJSONArray("monitors") ?: return
        availableMonitors.clear()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            availableMonitors.add(Pair(m.optInt("index", i), m.optString("name", "Screen ${i+1}")))
        }
        // If the message has no "selectedMonitor", the current selection is kept.
        selectedMonitorIndex = obj.optInt("selectedMonitor", selectedMonitorIndex)
        updateScreenButtonLabel()
    }

    private fun updateScreenButtonLabel() {
        btnScreenSelect.text = if (selectedMonitorIndex < 0) "All" else "S${selectedMonitorIndex + 1}"
    }

    /**
     * The first entry is always -1 for all screens combined, followed by the server's monitors or
     * the two fallbacks. A check mark prefixes the entry that matches selectedMonitorIndex.
     */
    private fun showMonitorPickerDialog() {
        val list = mutableListOf<Pair<Int, String>>()
        list.add(Pair(-1, "All Screens (Combined / Dual View)"))
        if (availableMonitors.isEmpty()) {
            list.add(Pair(0, "Screen 1 (Primary)"))
            list.add(Pair(1, "Screen 2 (Secondary)"))
        } else {
            list.addAll(availableMonitors)
        }

        val titles = list.map { (idx, name) ->
            val prefix = if (idx == selectedMonitorIndex) "✓ " else ""
            "$prefix$name"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Select PC Screen / Monitor")
            .setItems(titles) { _, which ->
                val selection = list[which]
                selectedMonitorIndex = selection.first
                updateScreenButtonLabel()
                val msg = JSONObject().apply {
                    put("type", "select_monitor")
                    put("index", selectedMonitorIndex)
                }
                sendJson(msg)
                // Zoom is reset so the newly selected screen starts unzoomed.
                desktopView.resetZoom()
                Toast.makeText(this, "Switched to: ${selection.second}", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * The content draws behind the system bars, and the bars stay hidden. A swipe shows them only
     * transiently.
     */
    private fun enableImmersiveFullScreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Sensor landscape follows the device in either landscape direction, while portrait is fixed.
     * The button shows the orientation a tap would switch to.
     */
    private fun applyOrientation() {
        requestedOrientation = if (isLandscape)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        btnRotate.text = if (isLandscape) "Port" else "Land"
    }

    /**
     * The right-click button appears only in trackpad mode. With the keyboard option off, the
     * keyboard button and bar are hidden, and turning the option on does not reopen the bar.
     */
    private fun applyControlVisibility() {
        btnModeToggle.text = if (desktopView.trackpadMode) "Mouse" else "Touch"
        btnRightClick.visibility = if (desktopView.trackpadMode) View.VISIBLE else View.GONE
        // Hide keyboard button AND bottom bar when keyboard option is NO
        btnKeyboard.visibility = if (!store.keyboardEnabled) View.GONE else View.VISIBLE
        if (!store.keyboardEnabled) {
            layoutKeyboardBar.visibility = View.GONE
        }
    }

    /**
     * items and codes are matched by position. Three codes (TOGGLE_TOUCH, TOGGLE_KEYB and
     * RESET_ZOOM) are handled on the device, and the other eleven are sent to the server as key
     * messages.
     */
    private fun showSpecialKeysMenu() {
        val touchStatus = if (store.touchEnabled) "YES" else "NO"
        val keybStatus = if (store.keyboardEnabled) "YES" else "NO"

        val items = arrayOf(
            "Toggle Touch Option ($touchStatus)",
            "Toggle Keyboard Option ($keybStatus)",
            "Wake Screen (Lock Curtain)",
            "Ctrl + Alt + Del (Unlock Screen)",
            "Windows Key",
            "Alt + Tab",
            "Escape",
            "Tab",
            "Ctrl + C (Copy)",
            "Ctrl + V (Paste)",
            "Ctrl + A (Select All)",
            "Task Manager",
            "Lock PC (Win+L)",
            "Reset Zoom"
        )

        val codes = arrayOf(
            "TOGGLE_TOUCH",
            "TOGGLE_KEYB",
            "WAKE_SCREEN",
            "CTRL_ALT_DEL",
            "WIN",
            "ALT_TAB",
            "ESC",
            "TAB",
            "CTRL_C",
            "CTRL_V",
            "CTRL_A",
            "TASK_MGR",
            "LOCK",
            "RESET_ZOOM"
        )

        AlertDialog.Builder(this)
            .setTitle("PC Keys & Controls")
            .setItems(items) { _, which ->
                when (codes[which]) {
                    "TOGGLE_TOUCH" -> {
                        // Turning touch off also forces trackpad mode, so the view is never left
                        // in a touch mode that is disabled.
                        store.touchEnabled = !store.touchEnabled
                        desktopView.touchInputEnabled = store.touchEnabled
                        if (!store.touchEnabled) {
                            desktopView.trackpadMode = true // force mouse mode if touch disabled
                        }
                        applyControlVisibility()
                        Toast.makeText(this, "Touch Input: ${if (store.touchEnabled) "YES" else "NO"}", Toast.LENGTH_SHORT).show()
                    }
                    "TOGGLE_KEYB" -> {
                        // The new value takes effect through applyControlVisibility, which hides
                        // or shows the keyboard controls.
                        store.keyboardEnabled = !store.keyboardEnabled
                        applyControlVisibility()
                        Toast.makeText(this, "Keyboard: ${if (store.keyboardEnabled) "YES" else "NO"}", Toast.LENGTH_SHORT).show()
                    }
                    "RESET_ZOOM" -> {
                        desktopView.resetZoom()
                    }
                    else -> sendSpecialKey(codes[which])
                }
            }
            .show()
    }

    /**
     * Wraps a key code in a "key" message. It serves both the toolbar buttons and the special-keys
     * menu.
     */
    private fun sendSpecialKey(key: String) {
        val msg = JSONObject().apply { put("type", "key"); put("key", key) }
        sendJson(msg)
    }

    /**
     * Sends nothing when no socket exists.
     */
    private fun sendJson(obj: JSONObject) {
        webSocket?.send(obj.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Code 1000 is the WebSocket normal-closure status. Shutting down the executor afterwards
        // stops the dispatcher threads of this activity's client.
        webSocket?.close(1000, "User disconnected")
        client.dispatcher.executorService.shutdown()
    }
}
