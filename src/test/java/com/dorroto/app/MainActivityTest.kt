/*
 * Robolectric tests that drive MainActivity only through its views: each test writes trust and
 * option values through DeviceTrustStore, launches the activity the way the launcher does, then
 * clicks, types and reads back view text, toasts, the clipboard and started intents.
 * ConnectionLogStore is process-wide, so it is cleared before every test and logHas only sees
 * entries from the running test. Pair and Connect are expected to show the biometric prompt first
 * and to start RemoteSessionActivity, with mode, url and credential extras, only after a
 * successful authentication. Test Connection is checked against a real PcHostStub on loopback, so
 * waits poll the main looper while the request runs on other threads.
 */
package com.dorroto.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import stubs.PcHostStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests write through this instance before launch and read it after clicks, so they rely
     * on it seeing the same data as the store MainActivity uses.
     */
    private val store = DeviceTrustStore(app)

    @Before
    fun clearLog() = ConnectionLogStore.clear()

    /**
     * Marks the phone as paired by writing the secret and host name directly, skipping the pairing
     * protocol; unpairClearsTrust relies on isPaired turning false once this trust is cleared.
     */
    private fun pair() { store.deviceSecret = "c2VjcmV0"; store.hostName = "OFFICE-PC" }

    @Test
    fun launcherOpensUnpairedStatus() {
        val activity = launchMain()
        assertTrue(activity.text(R.id.tvTrustStatus).startsWith("NOT PAIRED YET"))
        assertTrue(activity.text(R.id.tvDeviceId).startsWith("Device ID: AND-"))
        assertTrue(activity.text(R.id.tvVpnStatus).startsWith("Network: "))
        assertFalse(activity.findViewById<Button>(R.id.btnConnect).isEnabled)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnUnpair).visibility)
    }

    @Test
    fun pairedAndVpnStatus() {
        // Both pair() and vpnOn() run before launch, so the status lines computed at startup
        // already show the paired host and the VPN warning.
        pair()
        vpnOn()
        val activity = launchMain()
        assertEquals("TRUSTED DEVICE • Paired with OFFICE-PC", activity.text(R.id.tvTrustStatus))
        assertEquals("Network: VPN Detected (Master Password will be required)", activity.text(R.id.tvVpnStatus))
        assertTrue(activity.findViewById<Button>(R.id.btnConnect).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnUnpair).visibility)
    }

    @Test
    fun optionSwitchesShowAndSaveValues() {
        store.defaultLandscape = false
        store.keyboardEnabled = false
        val activity = launchMain()
        assertFalse(activity.findViewById<SwitchCompat>(R.id.swLandscape).isChecked)
        assertFalse(activity.findViewById<SwitchCompat>(R.id.swKeyboardEnabled).isChecked)
        assertTrue(activity.findViewById<SwitchCompat>(R.id.swMouseDefault).isChecked)
        for (id in listOf(R.id.swLandscape, R.id.swMouseDefault, R.id.swTouchEnabled, R.id.swKeyboardEnabled)) activity.click(id)
        assertTrue(store.defaultLandscape && store.keyboardEnabled)
        assertFalse(store.mouseModeDefault || store.touchEnabled)
    }

    @Test
    fun copyUrlCopiesTrimmedField() {
        val activity = launchMain()
        activity.type(R.id.etServerUrl, "   ")
        activity.click(R.id.btnCopyUrl)
        assertNull(clipboard())
        // Leading spaces and the trailing space and newline are stripped before copying.
        activity.type(R.id.etServerUrl, "  wss://abc.trycloudflare.com/ws \n")
        activity.click(R.id.btnCopyUrl)
        assertEquals("wss://abc.trycloudflare.com/ws", clipboard())
    }

    /**
     * Clicks Scan QR, takes the recorded for-result intent and checks that it targets
     * CaptureActivity limited to QR codes. It then delivers the result back to the activity;
     * receiveResult matches it to the recorded request by its intent.
     */
    private fun scan(activity: MainActivity, resultCode: Int, contents: String?) {
        activity.click(R.id.btnScanQr)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, request.intent.component?.className)
        assertEquals("QR_CODE", request.intent.getStringExtra("SCAN_FORMATS"))
        // With contents null, the SCAN_RESULT extra holds null, which models a scanner that
        // returned no text.
        shadowOf(activity).receiveResult(request.intent, resultCode, Intent().putExtra("SCAN_RESULT", contents))
    }

    @Test
    fun scanQrFillsFieldsFromPayload() {
        val activity = launchMain()
        scan(activity, Activity.RESULT_OK, """{"url":"http://pc.local:9443","code":"654321","host":"OFFICE-PC"}""")
        assertEquals("ws://pc.local:9443/ws", activity.text(R.id.etServerUrl))
        assertEquals("ws://pc.local:9443/ws", store.serverUrl)
        assertEquals("ws://pc.local:9443/ws", clipboard())
        assertEquals("654321", activity.text(R.id.etPairingCode))
        assertEquals("OFFICE-PC", store.hostName)

        scan(activity, Activity.RESULT_OK, "abc.trycloudflare.com")
        assertEquals("wss://abc.trycloudflare.com/ws", activity.text(R.id.etServerUrl))
        assertEquals("wss://abc.trycloudflare.com/ws", clipboard())

        // A cancelled scan only writes a log line; the earlier field values are not asserted
        // again.
        scan(activity, Activity.RESULT_CANCELED, null)
        assertTrue(logHas("[QR] QR scan cancelled."))
    }

    @Test
    fun testConnectionProbesTheHost() {
        val host = PcHostStub("123456", "secret").apply { start() }
        val activity = launchMain()
        activity.type(R.id.etServerUrl, "http://${host.server.hostName}:${host.server.port}")
        activity.click(R.id.btnTestConn)
        assertEquals(host.url, activity.text(R.id.etServerUrl))
        assertEquals(host.url, store.serverUrl)
        // The logged body is what PcHostStub returns for any path other than /ws, so the probe
        // reached the host over plain HTTP.
        waitUntil("TEST_OK") { logHas("[TEST_OK] HTTP 200 | PC host STUB-PC online") }
        assertEquals("PC Online! HTTP 200", ShadowToast.getTextOfLatestToast())

        // The throwaway ServerSocket reserves a free port and closes it at once, so nothing is
        // listening there and the probe must fail.
        activity.type(R.id.etServerUrl, "${host.server.hostName}:${ServerSocket(0).use { it.localPort }}")
        activity.click(R.id.btnTestConn)
        waitUntil("TEST_FAIL") { logHas("[TEST_FAIL]") }

        // A port that is not a number fails straight away: the toast is read with no wait, so it
        // must be shown during the click itself.
        activity.type(R.id.etServerUrl, "${host.server.hostName}:port")
        activity.click(R.id.btnTestConn)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Reachability failed: "))

        // Blank input only gives the prompt toast. The host is shut down after this check.
        activity.type(R.id.etServerUrl, " ")
        activity.click(R.id.btnTestConn)
        assertEquals("Enter or scan Server URL first", ShadowToast.getTextOfLatestToast())
        host.server.shutdown()
    }

    @Test
    fun pairStartsSessionOnlyAfterPrompt() {
        lockScreenSetUp()
        val activity = launchMain()
        activity.type(R.id.etServerUrl, "pc.local:9443")
        activity.type(R.id.etPairingCode, "12345")
        activity.type(R.id.etMasterPassword, "secret")
        activity.click(R.id.btnPair)
        assertEquals("Enter Server URL, 6-digit Pairing Code, and Master Password", ShadowToast.getTextOfLatestToast())

        activity.type(R.id.etPairingCode, "123456")
        activity.click(R.id.btnPair)
        // The prompt appears asynchronously, and no activity may be started before the user
        // authenticates; nextStartedActivity removes what it returns, so this null check leaves
        // the queue as it was.
        waitUntil("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // peekNextStartedActivity waits without consuming, so the following nextStartedActivity
        // reads the same session intent.
        waitUntil("the session") { shadowOf(activity).peekNextStartedActivity() != null }
        val session = shadowOf(activity).nextStartedActivity
        assertEquals(RemoteSessionActivity::class.java.name, session.component?.className)
        assertEquals("pair", session.getStringExtra("mode"))
        assertEquals("ws://pc.local:9443/ws", session.getStringExtra("url"))
        assertEquals("123456", session.getStringExtra("pairingCode"))
        assertEquals("secret", session.getStringExtra("password"))
    }

    @Test
    fun connectNeedsPairingAndLockScreen() {
        val activity = launchMain()
        activity.type(R.id.etServerUrl, "http://pc.local:9443/")
        activity.click(R.id.btnConnect)
        assertEquals("Pair this phone first using 6-digit code & Master Password", ShadowToast.getTextOfLatestToast())

        pair()
        // With no usable screen lock, Connect stops at a toast and starts nothing.
        lockScreenSetUp(usable = false)
        activity.click(R.id.btnConnect)
        assertEquals("Set up Fingerprint / Screen Lock on your Android phone for DorroTo security.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        lockScreenSetUp()
        activity.click(R.id.btnConnect)
        waitUntil("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil("the session") { shadowOf(activity).peekNextStartedActivity() != null }
        val session = shadowOf(activity).nextStartedActivity
        assertEquals("auth", session.getStringExtra("mode"))
        assertEquals("ws://pc.local:9443/ws", session.getStringExtra("url"))
    }

    @Test
    fun unpairClearsTrust() {
        pair()
        val activity = launchMain()
        activity.click(R.id.btnUnpair)
        assertFalse(store.isPaired)
        assertEquals("", store.hostName)
        assertTrue(activity.text(R.id.tvTrustStatus).startsWith("NOT PAIRED YET"))
        assertTrue(logHas("[TRUST] Device trust cleared by user."))
    }

    @Test
    fun logViewFollowsCopiesAndClears() {
        val activity = launchMain()
        ConnectionLogStore.log("WS", "entry while resumed")
        waitUntil("the log view") { activity.text(R.id.tvDiagLog).contains("[WS] entry while resumed") }
        activity.click(R.id.btnCopyLog)
        assertEquals(ConnectionLogStore.getFullLog(), clipboard())
        activity.click(R.id.btnClearLog)
        assertEquals("No logs yet. Tap 'Test Connection' or 'Connect' to see details.", activity.text(R.id.tvDiagLog))
    }
}
