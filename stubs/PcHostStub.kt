/*
 * Stand-in for the Windows PC host, which captures the PC's screens and injects input and is not
 * rebuilt here. It speaks the app's protocol for real on okhttp's mockwebserver: GET / answers a
 * status line, /ws takes the WebSocket; it pairs devices with the pairing code and master password
 * it was started with, checks the HMAC proof of its challenge, asks for the password on VPN, can
 * wait for Enter on its console before letting a device in, and streams JPEG frames of two plain
 * drawn monitors that show the cursor point and the text typed so far. Input is printed, not
 * injected.
 */
package stubs

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class PcHostStub(
    private val pairingCode: String,
    private val masterPassword: String,
    val hostName: String = "STUB-PC",
    private val confirm: Boolean = false,
    private val console: BufferedReader = System.`in`.bufferedReader(),
) {
    val server = MockWebServer()
    /** Every text message from the app, and "closed <code> <reason>" when it closes the socket. */
    val received = LinkedBlockingQueue<String>()

    private val random = SecureRandom()
    private val secrets = ConcurrentHashMap<String, String>() // deviceId -> Base64 secret
    private val monitorSizes = listOf(1280 to 720, 1024 to 768)
    @Volatile private var selectedMonitor = 0
    @Volatile private var locked = false
    @Volatile private var quality = 60
    @Volatile private var maxWidth = 1280
    @Volatile private var cursorX = 0.5
    @Volatile private var cursorY = 0.5
    private val typed = StringBuilder()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/ws") MockResponse().withWebSocketUpgrade(Session())
                else MockResponse().setBody("PC host $hostName online")
        }
    }

    fun start(address: InetAddress = InetAddress.getLoopbackAddress(), port: Int = 0) = server.start(address, port)

    val url: String get() = "ws://${server.hostName}:${server.port}/ws"

    private fun randomBase64(bytes: Int) = Base64.getEncoder().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun monitors() = JSONArray().apply {
        monitorSizes.forEachIndexed { i, (w, h) -> put(JSONObject().put("index", i).put("name", "Screen ${i + 1} (${w}x$h)")) }
    }

    private inner class Session : WebSocketListener() {
        private val challenge = randomBase64(24)
        @Volatile private var trusted = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(JSONObject().put("type", "hello").put("challenge", challenge).put("hostName", hostName).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(text)
            val msg = JSONObject(text)
            when (val type = msg.optString("type")) {
                "pair" -> {
                    if (msg.optString("pairingCode") != pairingCode || msg.optString("password") != masterPassword) {
                        return error(webSocket, "Wrong pairing code or master password")
                    }
                    val secret = randomBase64(32)
                    secrets[msg.optString("deviceId")] = secret
                    println("Paired ${msg.optString("deviceName")} (${msg.optString("deviceId")})")
                    letIn(webSocket, "pair_ok", JSONObject().put("deviceSecret", secret))
                }
                "auth" -> {
                    val secret = secrets[msg.optString("deviceId")]
                        ?: return webSocket.sendType("auth_require_pair", JSONObject().put("message", "This phone is not paired with $hostName. Pair it again."))
                    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(Base64.getDecoder().decode(secret), "HmacSHA256")) }
                    val expected = Base64.getEncoder().encodeToString(mac.doFinal(challenge.toByteArray()))
                    if (!MessageDigest.isEqual(expected.toByteArray(), msg.optString("proof").toByteArray())) {
                        return error(webSocket, "Device proof rejected")
                    }
                    if (msg.optBoolean("isVpn") && !msg.has("password")) {
                        return webSocket.sendType("auth_require_password", JSONObject().put("message", "VPN detected. Enter the Master Password."))
                    }
                    if (msg.has("password") && msg.optString("password") != masterPassword) return error(webSocket, "Wrong master password")
                    if (!confirm) return letIn(webSocket, "auth_ok", JSONObject())
                    webSocket.sendType("auth_pending_pc", JSONObject().put("message", "Confirm this phone on $hostName..."))
                    println("${msg.optString("deviceName")} asks to connect: press Enter to allow")
                    thread(isDaemon = true) { console.readLine(); letIn(webSocket, "auth_ok", JSONObject()) }
                }
                else -> if (trusted) {
                    println("PC input: $text")
                    when (type) {
                        "get_monitors" -> return webSocket.sendType("monitors", JSONObject().put("monitors", monitors()).put("selectedMonitor", selectedMonitor))
                        "select_monitor" -> selectedMonitor = msg.optInt("index")
                        "quality" -> { quality = msg.optInt("quality", quality); maxWidth = msg.optInt("maxWidth", maxWidth) }
                        "mouse" -> { cursorX = msg.optDouble("x", cursorX); cursorY = msg.optDouble("y", cursorY) }
                        "text" -> synchronized(typed) { typed.append(msg.optString("text")) }
                        "key" -> when (msg.optString("key")) {
                            "LOCK" -> locked = true
                            "WAKE_SCREEN", "CTRL_ALT_DEL" -> locked = false
                            "ENTER" -> synchronized(typed) { typed.append('\n') }
                            "BACKSPACE" -> synchronized(typed) { if (typed.isNotEmpty()) typed.setLength(typed.length - 1) }
                        }
                    }
                    webSocket.send(frame())
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            received.add("closed $code $reason")
            println("Phone disconnected ($code): $reason")
            webSocket.close(1000, null)
        }

        private fun error(webSocket: WebSocket, message: String) = webSocket.sendType("auth_error", JSONObject().put("message", message))

        private fun letIn(webSocket: WebSocket, type: String, extra: JSONObject) {
            trusted = true
            webSocket.sendType(type, extra.put("hostName", hostName).put("monitors", monitors()).put("selectedMonitor", selectedMonitor))
            webSocket.send(frame())
        }
    }

    private fun WebSocket.sendType(type: String, obj: JSONObject) {
        send(obj.put("type", type).toString())
    }

    /** [1, locked flag, JPEG length (4 bytes), JPEG] of the selected monitor, or all side by side for -1. */
    private fun frame(): ByteString {
        val shown = if (selectedMonitor < 0) monitorSizes.indices.toList() else listOf(selectedMonitor.coerceIn(monitorSizes.indices))
        val width = shown.sumOf { monitorSizes[it].first }
        val height = shown.maxOf { monitorSizes[it].second }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        var left = 0
        for (i in shown) {
            val (w, h) = monitorSizes[i]
            g.color = if (i == 0) Color(20, 60, 120) else Color(20, 110, 60)
            g.fillRect(left, 0, w, h)
            g.color = Color.WHITE
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 32)
            g.drawString("$hostName - Screen ${i + 1}${if (locked) " (locked)" else ""}", left + 24, 56)
            g.drawString(synchronized(typed) { typed.lines().last() }, left + 24, h - 40)
            left += w
        }
        g.color = Color.YELLOW
        g.fillOval((cursorX * width).toInt() - 8, (cursorY * height).toInt() - 8, 16, 16)
        g.dispose()
        val scaled = if (width <= maxWidth) image else BufferedImage(maxWidth, height * maxWidth / width, BufferedImage.TYPE_INT_RGB).also {
            it.createGraphics().apply { drawImage(image, 0, 0, it.width, it.height, null); dispose() }
        }
        val jpeg = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        ImageIO.createImageOutputStream(jpeg).use { out ->
            writer.output = out
            val param = writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = quality / 100f }
            writer.write(null, IIOImage(scaled, null, null), param)
        }
        writer.dispose()
        val bytes = jpeg.toByteArray()
        return ByteBuffer.allocate(6 + bytes.size).put(1).put(if (locked) 1 else 0).putInt(bytes.size).put(bytes).array().toByteString()
    }
}

/** `--port 9443 --code <6 digits> --password <master password> --host <name> --confirm`, all optional. */
fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val options = args.toList().windowed(2, 1, partialWindows = true).associate { it[0] to it.getOrNull(1) }
    val code = options["--code"] ?: (100000 + SecureRandom().nextInt(900000)).toString()
    val stub = PcHostStub(code, options["--password"] ?: "changeme", options["--host"] ?: "STUB-PC", "--confirm" in options)
    stub.start(InetAddress.getByName("0.0.0.0"), options["--port"]?.toInt() ?: 9443)
    val url = "ws://${InetAddress.getLocalHost().hostAddress}:${stub.server.port}/ws"
    println("PC host stand-in listening on $url (pairing code $code)")
    println("QR payload: " + JSONObject().put("url", url).put("code", code).put("host", stub.hostName))
    Thread.currentThread().join()
}
