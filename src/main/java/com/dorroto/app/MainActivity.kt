package com.dorroto.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view is populated, because the switch setup, the URL field
     * and every listener read or write through it.
     */
    private lateinit var store: DeviceTrustStore

    private lateinit var tvTrustStatus: TextView
    private lateinit var tvDeviceId: TextView
    private lateinit var tvVpnStatus: TextView
    private lateinit var etServerUrl: EditText
    private lateinit var etPairingCode: EditText
    private lateinit var etMasterPassword: EditText
    private lateinit var btnConnect: Button
    private lateinit var btnScanQr: Button
    private lateinit var btnTestConn: Button
    private lateinit var btnPair: Button
    private lateinit var btnUnpair: Button
    private lateinit var tvDiagLog: TextView
    private lateinit var btnCopyLog: Button
    private lateinit var btnClearLog: Button
    private lateinit var layoutPairingSection: LinearLayout
    private lateinit var swLandscape: SwitchCompat
    private lateinit var swMouseDefault: SwitchCompat
    private lateinit var swTouchEnabled: SwitchCompat
    private lateinit var swKeyboardEnabled: SwitchCompat

    /**
     * Used only by runHealthCheck, so a host that does not answer fails the probe after 8 seconds
     * at most.
     */
    private val testHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches the started state.
     */
    private val qrLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { result ->
            val scanned = result.contents
            // Contents are null when the user backs out of the scanner, so both null and blank
            // count as cancelled.
            if (scanned.isNullOrBlank()) {
                ConnectionLogStore.log("QR", "QR scan cancelled.")
            } else {
                ConnectionLogStore.log("QR", "Scanned payload: $scanned")
                // Not a JSON payload: treat the raw contents as the tunnel URL
                if (!populateFromQr(scanned)) {
                    val normalized = normalizeUrl(scanned)
                    etServerUrl.setText(normalized)
                    store.serverUrl = normalized
                    val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("DorroTo URL", normalized))
                    Toast.makeText(this, "Tunnel URL filled & copied to clipboard!", Toast.LENGTH_SHORT).show()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        store = DeviceTrustStore(this)

        tvTrustStatus = findViewById(R.id.tvTrustStatus)
        tvDeviceId = findViewById(R.id.tvDeviceId)
        tvVpnStatus = findViewById(R.id.tvVpnStatus)
        etServerUrl = findViewById(R.id.etServerUrl)
        etPairingCode = findViewById(R.id.etPairingCode)
        etMasterPassword = findViewById(R.id.etMasterPassword)
        btnConnect = findViewById(R.id.btnConnect)
        btnScanQr = findViewById(R.id.btnScanQr)
        btnTestConn = findViewById(R.id.btnTestConn)
        btnPair = findViewById(R.id.btnPair)
        btnUnpair = findViewById(R.id.btnUnpair)
        tvDiagLog = findViewById(R.id.tvDiagLog)
        btnCopyLog = findViewById(R.id.btnCopyLog)
        btnClearLog = findViewById(R.id.btnClearLog)
        layoutPairingSection = findViewById(R.id.layoutPairingSection)

        swLandscape = findViewById(R.id.swLandscape)
        swMouseDefault = findViewById(R.id.swMouseDefault)
        swTouchEnabled = findViewById(R.id.swTouchEnabled)
        swKeyboardEnabled = findViewById(R.id.swKeyboardEnabled)

        // Saved values are applied before the listeners are attached, so restoring them does not
        // write the same values back into the store.
        swLandscape.isChecked = store.defaultLandscape
        swMouseDefault.isChecked = store.mouseModeDefault
        swTouchEnabled.isChecked = store.touchEnabled
        swKeyboardEnabled.isChecked = store.keyboardEnabled

        swLandscape.setOnCheckedChangeListener { _, isChecked -> store.defaultLandscape = isChecked }
        swMouseDefault.setOnCheckedChangeListener { _, isChecked -> store.mouseModeDefault = isChecked }
        swTouchEnabled.setOnCheckedChangeListener { _, isChecked -> store.touchEnabled = isChecked }
        swKeyboardEnabled.setOnCheckedChangeListener { _, isChecked -> store.keyboardEnabled = isChecked }

        etServerUrl.setText(store.serverUrl)

        // Copies the field text as typed and trimmed, without normalizing it, and does nothing
        // when the field is blank.
        findViewById<Button>(R.id.btnCopyUrl).setOnClickListener {
            val url = etServerUrl.text.toString().trim()
            if (url.isNotBlank()) {
                val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText("DorroTo URL", url))
                Toast.makeText(this, "Tunnel URL copied!", Toast.LENGTH_SHORT).show()
            }
        }

        btnScanQr.setOnClickListener {
            val options = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("Scan the QR Code on DorroTo Windows Host")
                setBeepEnabled(true)
                // Unlocked orientation lets the scanner rotate with the phone instead of staying
                // fixed.
                setOrientationLocked(false)
            }
            qrLauncher.launch(options)
        }

        // The normalized URL is written back to both the store and the field, so the user sees the
        // exact address that was probed.
        btnTestConn.setOnClickListener {
            val normalized = normalizeUrl(etServerUrl.text.toString())
            if (normalized.isBlank()) {
                Toast.makeText(this, "Enter or scan Server URL first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            store.serverUrl = normalized
            etServerUrl.setText(normalized)
            runHealthCheck(normalized)
        }

        // Connect needs both a usable URL and a stored pairing, and refreshStatus also disables
        // this button while unpaired. The URL is saved before the fingerprint prompt, so it
        // persists even if authentication is cancelled.
        btnConnect.setOnClickListener {
            val normalized = normalizeUrl(etServerUrl.text.toString())
            if (normalized.isBlank()) {
                Toast.makeText(this, "Enter PC WebSocket URL first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!store.isPaired) {
                Toast.makeText(this, "Pair this phone first using 6-digit code & Master Password", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            store.serverUrl = normalized
            etServerUrl.setText(normalized)

            // The session starts only from the success callback. An authentication error shows a
            // toast and starts nothing.
            authenticateWithBiometric("Verify Fingerprint to Connect") {
                val intent = Intent(this, RemoteSessionActivity::class.java).apply {
                    putExtra("mode", "auth")
                    putExtra("url", normalized)
                }
                startActivity(intent)
            }
        }

        // The pairing code must be exactly 6 characters after trimming, but its characters are not
        // checked. The password is passed without trimming, and the code and password travel as
        // intent extras.
        btnPair.setOnClickListener {
            val normalized = normalizeUrl(etServerUrl.text.toString())
            val pin = etPairingCode.text.toString().trim()
            val pwd = etMasterPassword.text.toString()

            if (normalized.isBlank() || pin.length != 6 || pwd.isBlank()) {
                Toast.makeText(this, "Enter Server URL, 6-digit Pairing Code, and Master Password", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            store.serverUrl = normalized
            etServerUrl.setText(normalized)

            authenticateWithBiometric("Verify Fingerprint to Trust This Phone") {
                val intent = Intent(this, RemoteSessionActivity::class.java).apply {
                    putExtra("mode", "pair")
                    putExtra("url", normalized)
                    putExtra("pairingCode", pin)
                    putExtra("password", pwd)
                }
                startActivity(intent)
            }
        }

        // After trust is cleared, refreshStatus disables Connect and hides Unpair, so only pairing
        // is possible until the phone is paired again.
        btnUnpair.setOnClickListener {
            store.clearTrust()
            ConnectionLogStore.log("TRUST", "Device trust cleared by user.")
            refreshStatus()
            Toast.makeText(this, "Device Trust cleared. Pair again to reconnect.", Toast.LENGTH_SHORT).show()
        }

        btnCopyLog.setOnClickListener {
            val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("DorroTo Log", ConnectionLogStore.getFullLog()))
            Toast.makeText(this, "Connection log copied! You can paste & share it.", Toast.LENGTH_SHORT).show()
        }

        // The view is reloaded after clearing, so it shows whatever getFullLog returns for an
        // empty log.
        btnClearLog.setOnClickListener {
            ConnectionLogStore.clear()
            tvDiagLog.text = ConnectionLogStore.getFullLog()
        }
    }

    override fun onResume() {
        super.onResume()
        // The callback may fire from a background thread, such as the OkHttp callbacks below, so
        // the view update is posted to the UI thread.
        ConnectionLogStore.onChanged = {
            runOnUiThread {
                tvDiagLog.text = ConnectionLogStore.getFullLog()
            }
        }
        refreshStatus()
        // Reloaded immediately because entries may have been logged while the activity was paused
        // and not subscribed.
        tvDiagLog.text = ConnectionLogStore.getFullLog()
    }

    override fun onPause() {
        super.onPause()
        // Dropping the callback stops log changes made in the background from reaching this
        // activity's views.
        ConnectionLogStore.onChanged = null
    }

    private fun runHealthCheck(wsUrl: String) {
        val normalizedHttp = wsUrl.replaceFirst("wss://", "https://", ignoreCase = false)
            .replaceFirst("ws://", "http://", ignoreCase = false)
            .removeSuffix("/ws") + "/"

        ConnectionLogStore.log("TEST", "Testing PC reachability: $normalizedHttp (VPN=${DeviceTrustStore.isVpnActive(this)})")

        val req = try {
            Request.Builder().url(normalizedHttp).build()
        } catch (ex: IllegalArgumentException) {
            ConnectionLogStore.log("TEST_FAIL", "Invalid URL '$normalizedHttp': ${ex.message}")
            Toast.makeText(this, "Reachability failed: ${ex.message}", Toast.LENGTH_LONG).show()
            return
        }
        // The call is asynchronous and its callbacks run off the main thread, so toasts go through
        // runOnUiThread while logging is called directly.
        testHttpClient.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ConnectionLogStore.log("TEST_FAIL", "${e.javaClass.simpleName}: ${e.message}")
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Reachability failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            // Any HTTP status reaches this callback, so a 404 or 500 is still reported as "PC
            // Online!" together with its code.
            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // If reading the body fails, the body is logged as empty instead of ending the
                // callback.
                val body = try { response.body?.string() ?: "" } catch (e: Exception) { "" }
                // Closing releases the response and its connection back to the client.
                response.close()
                ConnectionLogStore.log("TEST_OK", "HTTP $code | $body")
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "PC Online! HTTP $code", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Called from onResume and after unpairing, so the labels reflect the pairing and VPN state at
     * those moments only.
     */
    private fun refreshStatus() {
        val id = store.getDeviceId()
        tvDeviceId.text = "Device ID: $id (${store.deviceName})"

        val vpnUp = DeviceTrustStore.isVpnActive(this)
        tvVpnStatus.text = if (vpnUp) "Network: VPN Detected (Master Password will be required)" else "Network: Direct Connection (No VPN)"

        if (store.isPaired) {
            val hostName = store.hostName
            // A blank stored host name falls back to "Windows PC" in the label.
            tvTrustStatus.text = "TRUSTED DEVICE • Paired with ${hostName.ifBlank { "Windows PC" }}"
            btnConnect.isEnabled = true
            btnUnpair.visibility = View.VISIBLE
            // The pairing section is visible in both branches, so a paired phone can still pair
            // again.
            layoutPairingSection.visibility = View.VISIBLE
        } else {
            tvTrustStatus.text = "NOT PAIRED YET • Scan QR or Pair Below"
            btnConnect.isEnabled = false
            btnUnpair.visibility = View.GONE
            layoutPairingSection.visibility = View.VISIBLE
        }
    }

    private fun normalizeUrl(raw: String): String {
        // Spaces and newlines are removed anywhere in the string, not only at the ends, since
        // scanned or pasted text may contain them.
        var s = raw.trim().replace(" ", "").replace("\n", "")
        if (s.isEmpty()) return ""

        if (s.startsWith("https://", ignoreCase = true)) {
            s = "wss://" + s.substring("https://".length)
        }
        if (s.startsWith("http://", ignoreCase = true)) {
            s = "ws://" + s.substring("http://".length)
        }

        if (!s.startsWith("ws://", ignoreCase = true) && !s.startsWith("wss://", ignoreCase = true)) {
            s = if (s.contains("trycloudflare.com", ignoreCase = true)) {
                "wss://$s"
            } else {
                "ws://$s"
            }
        }

        val afterProtocol = s.substringAfter("://")
        val hostPort = afterProtocol.substringBefore("/")
        
        // A bare IPv4 host gets the default port
        val isIpv4Only = Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$").matches(hostPort)
        if (isIpv4Only) {
            s = s.replaceFirst(hostPort, "$hostPort:9443")
        }

        if (!s.endsWith("/ws", ignoreCase = true)) {
            s = s.trimEnd('/') + "/ws"
        }

        return s
    }

    /**
     * Returns true for any text that parses as a JSON object, even one with none of the keys. It
     * returns false only when parsing throws, which makes the caller fall back to the raw-URL
     * path. Missing keys read as "".
     */
    private fun populateFromQr(scanned: String): Boolean {
        return try {
            val json = JSONObject(scanned)
            val url = json.optString("url", "").trim()
            val code = json.optString("code", "").trim()
            val host = json.optString("host", "").trim()

            if (url.isNotBlank()) {
                val normalized = normalizeUrl(url)
                etServerUrl.setText(normalized)
                store.serverUrl = normalized
                
                // Auto-copy URL to clipboard when scanned
                val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText("DorroTo URL", normalized))
            }
            if (code.isNotBlank()) {
                // The code is filled in without a length check; btnPair validates it before
                // pairing.
                etPairingCode.setText(code)
            }
            if (host.isNotBlank()) {
                // The host name is only stored here and shows in the trust label the next time
                // refreshStatus runs.
                store.hostName = host
            }

            if (code.isNotBlank()) {
                Toast.makeText(this, "QR Scanned! URL & Code filled + URL copied.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Tunnel URL scanned, filled & copied to clipboard!", Toast.LENGTH_SHORT).show()
            }

            // Logs the URL as it appeared in the payload, not the normalized form saved above.
            ConnectionLogStore.log("QR", "Parsed URL=$url Code=$code Host=$host")
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Accepts a weak biometric or the device screen lock. If neither is available, canAuthenticate
     * does not report success and onSuccess is never called. The callbacks run on the main
     * executor, so onSuccess may start activities directly. A single rejected attempt leaves the
     * prompt open; only an error or cancel ends it.
     */
    private fun authenticateWithBiometric(subtitle: String, onSuccess: () -> Unit) {
        val biometricManager = BiometricManager.from(this)
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                val executor = ContextCompat.getMainExecutor(this)
                val biometricPrompt = BiometricPrompt(this, executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            super.onAuthenticationSucceeded(result)
                            onSuccess()
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            super.onAuthenticationError(errorCode, errString)
                            ConnectionLogStore.log("BIO", "Biometric error ($errorCode): $errString")
                            Toast.makeText(this@MainActivity, "Fingerprint cancelled: $errString", Toast.LENGTH_SHORT).show()
                        }
                    })

                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("DorroTo Security")
                    .setSubtitle(subtitle)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build()

                // No negative button is set, which the PromptInfo builder requires when
                // DEVICE_CREDENTIAL is among the allowed authenticators.
                biometricPrompt.authenticate(promptInfo)
            }
            else -> {
                Toast.makeText(this, "Set up Fingerprint / Screen Lock on your Android phone for DorroTo security.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
