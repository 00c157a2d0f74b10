/*
 * Robolectric tests running RemoteSessionActivity against a real PcHostStub over a loopback
 * WebSocket. Each test instance starts its own host, opens sessions through ActivityController and
 * records every one so @After can tear down those still alive. Every status-banner text is
 * captured into banners, every message the app sends is read in order from host.received through
 * next(), and touch helpers build MotionEvents whose timing comes from advancing the paused
 * main-looper clock. connected() waits for the first frame and then empties host.received, so
 * later reads see only the messages the test itself causes.
 */
package com.dorroto.app

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.BufferedReader
import java.io.PipedReader
import java.io.PipedWriter
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.PcHostStub

@RunWith(RobolectricTestRunner::class)
class RemoteSessionActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = DeviceTrustStore(app)
    /**
     * JUnit creates a new instance for each test, so every test gets a freshly started host. The
     * field is a var so a test can swap in a host with other options.
     */
    private var host = PcHostStub("123456", "secret").apply { start() }
    /**
     * Every controller ever opened, so teardown can close sessions the test left running.
     */
    private val controllers = mutableListOf<ActivityController<RemoteSessionActivity>>()
    /**
     * Holds each banner text in order, because short-lived texts such as the pairing success
     * banner can be replaced before a waitUntil poll reads the view.
     */
    private val banners = mutableListOf<String>()

    @Before
    fun clearLog() = ConnectionLogStore.clear()

    @After
    fun closeSessions() {
        // Activities the test already destroyed are skipped. The rest go through pause, stop and
        // destroy in lifecycle order before the host is shut down.
        controllers.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        host.server.shutdown()
    }

    /** Opens the session the way MainActivity's Pair and Connect buttons start it. */
    private fun session(mode: String = "auth", url: String = host.url, code: String = "123456"): RemoteSessionActivity {
        val intent = Intent(app, RemoteSessionActivity::class.java).putExtra("mode", mode).putExtra("url", url)
        // Only pair mode carries the code and the password; the password always matches the one
        // the host was built with.
        if (mode == "pair") intent.putExtra("pairingCode", code).putExtra("password", "secret")
        return open(intent)
    }

    private fun open(intent: Intent): RemoteSessionActivity {
        // Clearing banners here means each session's record starts empty.
        banners.clear()
        val controller = Robolectric.buildActivity(RemoteSessionActivity::class.java, intent).create()
        controllers += controller
        // The watcher is attached after onCreate, so banner texts set during onCreate are not
        // recorded; only later changes are.
        controller.get().findViewById<TextView>(R.id.tvStatusBanner).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { banners += s.toString() }
        })
        // visible() attaches the window, so views get laid out; the touch test reads the desktop
        // view's width and height.
        return controller.start().postCreate(null).resume().visible().get()
    }

    /** A paired session that has its first frame; the stand-in's queue is emptied of its setup. */
    private fun connected(): RemoteSessionActivity = session("pair").also {
        // In pair mode the wait ends only once the banner has reached the connected text and a
        // bitmap has been decoded. The trust the host issued is saved in the store as a side
        // effect.
        waitUntil("the first frame") { it.banner() == "Connected • STUB-PC" && it.frame() != null }
        host.received.clear()
    }

    /**
     * Leaves the phone paired with this host; the finished activity stays in controllers and is
     * destroyed at teardown.
     */
    private fun pairDevice() = connected().finish()

    private fun RemoteSessionActivity.banner() = text(R.id.tvStatusBanner)
    /**
     * Reads the view's private currentBitmap through reflection; it stays null until a frame has
     * been decoded.
     */
    private fun RemoteSessionActivity.frame() = RemoteDesktopView::class.java.getDeclaredField("currentBitmap")
        .apply { isAccessible = true }.get(findViewById(R.id.remoteDesktopView)) as Bitmap?
    private fun RemoteSessionActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The next message the stand-in got from the phone. */
    private fun next(): JSONObject {
        // poll does not block, so each loop pass also idles the main looper, and a missing message
        // fails after waitUntil's timeout.
        var text: String? = null
        waitUntil("a message at the stand-in") { host.received.poll().also { text = it } != null }
        return JSONObject(text!!)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun waitForDialog(message: String): AlertDialog {
        // An older dialog can still be the latest one, so the wait checks both that it is showing
        // and that it has the expected text.
        waitUntil("dialog '$message'") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && message in it.message() } == true }
        return dialog()
    }
    /**
     * Idling after the click runs any work the button handler posted, such as finishing the
     * activity.
     */
    private fun AlertDialog.press(button: Int) { getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
    /**
     * The view is passed as null; the item click still reaches the dialog's item listener.
     */
    private fun AlertDialog.choose(item: Int) = listView.performItemClick(null, item, item.toLong())
    /**
     * Indexes follow the special keys menu checked in specialKeysMenu: 0 toggles touch, 1 toggles
     * the keyboard, 2 to 12 send the keys from WAKE_SCREEN to LOCK in order, and 13 resets the
     * zoom.
     */
    private fun keys(activity: RemoteSessionActivity, item: Int) { activity.click(R.id.btnSpecialKeys); dialog().choose(item) }
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).editText() } }

    /**
     * Advances the paused main-looper clock and runs the tasks that fall due; SystemClock follows
     * this clock, so event times and gesture timeouts see the pause.
     */
    private fun pause(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /**
     * Shared by finger and twoFingers, so every event in a gesture carries the down time of its
     * ACTION_DOWN.
     */
    private var downTime = 0L
    private fun View.finger(action: Int, x: Float = 100f, y: Float = 100f) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
    }
    private fun View.twoFingers(action: Int, y: Float) {
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Two pointers with ids 0 and 1 side by side at x 100 and 200, both at the given y, so a
        // change in y moves both the same way.
        val coords = Array(2) { i -> MotionEvent.PointerCoords().apply { x = 100f + 100f * i; this.y = y } }
        dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
    /**
     * Fails unless the next message the host received is a mouse message.
     */
    private fun mouse(): JSONObject = next().also { assertEquals("mouse", it.getString("type")) }

    @Test
    fun pairingFromMainScreenStoresTrust() {
        lockScreenSetUp()
        val main = launchMain()
        main.type(R.id.etServerUrl, host.url)
        main.type(R.id.etPairingCode, "123456")
        main.type(R.id.etMasterPassword, "secret")
        main.click(R.id.btnPair)
        waitUntil("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil("the session") { shadowOf(main).peekNextStartedActivity() != null }
        open(shadowOf(main).nextStartedActivity)
        waitUntil("pair_ok") { "Paired & Connected to STUB-PC!" in banners }
        assertTrue(store.isPaired)
        assertEquals("STUB-PC", store.hostName)
        // The pair_ok message carries the device secret, and the log is expected to show this
        // marker instead of the message.
        assertTrue(logHas("(message with device secret omitted)"))

        // Code 000000 does not match the host's code, so the host answers auth_error; OK on the
        // dialog finishes the session.
        val wrong = session("pair", code = "000000")
        waitForDialog("Wrong pairing code or master password").press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(wrong.isFinishing)
    }

    @Test
    fun trustedConnectProvesTheSecret() {
        // The store holds no secret yet, so the host finds no secret for this device and replies
        // with auth_require_pair, which the app shows as a dialog.
        val unknown = session()
        assertTrue(logHas("[WS] Connecting (auth) to ${host.url}"))
        waitForDialog("This phone is not paired with STUB-PC").press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(unknown.isFinishing)

        pairDevice()
        val trusted = session()
        waitUntil("auth_ok") { "Connected • STUB-PC" in banners }
        // The last message the host received is the auth request, so the HMAC proof over the
        // host's challenge matched.
        assertEquals("auth", JSONObject(host.received.last()).getString("type"))

        // A secret the host never issued gives a proof that does not match. The earlier session
        // keeps its own socket and is not finished.
        store.deviceSecret = "c3BvaWxlZA=="
        session()
        waitForDialog("Device proof rejected")
        assertFalse(trusted.isFinishing)
    }

    @Test
    fun vpnAsksForMasterPassword() {
        pairDevice()
        // With VPN on, the auth message has isVpn set and no password, so the host asks for the
        // master password. The dialog's text field supplies it on the next try.
        vpnOn()
        session()
        waitForDialog("VPN detected").apply { window!!.decorView.editText()!!.setText("wrong") }.press(DialogInterface.BUTTON_POSITIVE)
        waitForDialog("Wrong master password")

        session()
        waitForDialog("VPN detected").apply { window!!.decorView.editText()!!.setText("secret") }.press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("auth_ok") { "Connected • STUB-PC" in banners }

        // Cancelling the password dialog finishes the session.
        val cancelled = session()
        waitForDialog("VPN detected").press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(cancelled.isFinishing)
    }

    @Test
    fun pcConfirmationHoldsTheBanner() {
        val console = PipedWriter()
        // The host made by the field initializer is shut down first, because @After only shuts
        // down the host currently in the field.
        host.server.shutdown()
        // The console is fed from a pipe, so the host's waiting thread blocks in readLine until
        // the test writes a line.
        host = PcHostStub("123456", "secret", confirm = true, console = BufferedReader(PipedReader(console))).apply { start() }
        // Pairing does not wait for confirmation; only the later auth request does.
        pairDevice()
        val activity = session()
        waitUntil("auth_pending_pc") { activity.banner() == "Confirm this phone on STUB-PC..." }
        // The newline ends readLine on the host's daemon thread, which then lets the device in.
        console.write("\n")
        console.flush()
        waitUntil("auth_ok") { activity.banner() == "Connected • STUB-PC" }
    }

    @Test
    fun framesAndLockBanner() {
        val activity = connected()
        val first = activity.frame()!!
        // Monitor 0 is 1280 wide and the host's maxWidth starts at 1280, so the first frame is not
        // scaled.
        assertEquals(1280, first.width)
        // Item 12 sends LOCK; the host replies with a frame whose locked byte is 1, and the app
        // switches the banner.
        keys(activity, 12)
        waitUntil("the locked frame") { activity.banner() == "PC LOCKED • Tap Keys -> Wake / Ctrl+Alt+Del to Unlock" }
        // The locked frame is decoded into a new Bitmap object, not drawn into the first one.
        assertNotSame(first, activity.frame())
        keys(activity, 2)
        waitUntil("the unlocked frame") { activity.banner() == "Connected • STUB-PC" }
    }

    @Test
    fun touchesBecomeMouseMessages() {
        val activity = connected()
        val view = activity.findViewById<RemoteDesktopView>(R.id.remoteDesktopView)
        // In the default mouse mode a drag moves the cursor relatively: moving the finger 60 px
        // right takes the host cursor x from 0.5 to above 0.5.
        view.finger(MotionEvent.ACTION_DOWN); view.finger(MotionEvent.ACTION_MOVE, 160f); view.finger(MotionEvent.ACTION_UP, 160f)
        val move = mouse()
        assertEquals("move", move.getString("action"))
        assertTrue(move.getDouble("x") > 0.5)
        pause(400)
        // The 400 ms pauses put the tap outside any double-tap window. The click then lands at the
        // cursor position set by the move, not at the touched point.
        view.finger(MotionEvent.ACTION_DOWN); pause(50); view.finger(MotionEvent.ACTION_UP); pause(400)
        assertEquals(listOf("click", move.getDouble("x")), mouse().let { listOf(it.getString("action"), it.getDouble("x")) })
        // Two taps 100 ms apart yield a single dblclick instead of two clicks.
        view.finger(MotionEvent.ACTION_DOWN); pause(50); view.finger(MotionEvent.ACTION_UP); pause(100)
        view.finger(MotionEvent.ACTION_DOWN); pause(50); view.finger(MotionEvent.ACTION_UP); pause(400)
        assertEquals("dblclick", mouse().getString("action"))
        // Holding a finger for 1000 ms gives a right click.
        view.finger(MotionEvent.ACTION_DOWN); pause(1000); view.finger(MotionEvent.ACTION_UP)
        assertEquals("rclick", mouse().getString("action"))
        activity.click(R.id.btnRightClick)
        assertEquals("rclick", mouse().getString("action"))
        // Moving both fingers down by 30 px yields one wheel message with delta -120.
        view.twoFingers(MotionEvent.ACTION_POINTER_DOWN, 100f); view.twoFingers(MotionEvent.ACTION_MOVE, 130f); view.twoFingers(MotionEvent.ACTION_POINTER_UP, 130f)
        assertEquals(listOf("wheel", -120), mouse().let { listOf(it.getString("action"), it.getInt("delta")) })
        // A second finger joining a held first finger must not turn the hold into a right click;
        // the next mouse message read is the touch-mode click below.
        view.finger(MotionEvent.ACTION_DOWN); view.twoFingers(MotionEvent.ACTION_POINTER_DOWN, 100f); pause(1000)
        view.twoFingers(MotionEvent.ACTION_POINTER_UP, 100f); view.finger(MotionEvent.ACTION_UP)

        activity.click(R.id.btnModeToggle)
        // The view is drawn once into an offscreen bitmap before the absolute tap; the tap at view
        // point (0, 0) is expected to map to frame point (0.0, 0.0).
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        view.finger(MotionEvent.ACTION_DOWN, 0f, 0f); view.finger(MotionEvent.ACTION_UP, 0f, 0f); pause(400)
        assertEquals(listOf("click", 0.0, 0.0), mouse().let { listOf(it.getString("action"), it.getDouble("x"), it.getDouble("y")) })

        // Each zoom step is 50 percent: 100 to 150 and back to 100.
        activity.click(R.id.btnZoomIn)
        assertEquals("Zoom: 150%", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.btnZoomOut)
        assertEquals("Zoom: 100%", ShadowToast.getTextOfLatestToast())

        // With touch disabled a tap sends nothing: the next message the host gets is the quality
        // change, not a click.
        store.touchEnabled = false
        val untouchable = connected()
        untouchable.findViewById<View>(R.id.remoteDesktopView).apply { finger(MotionEvent.ACTION_DOWN); finger(MotionEvent.ACTION_UP) }
        pause(400)
        untouchable.click(R.id.btnQuality)
        assertEquals("quality", next().getString("type"))
    }

    @Test
    fun modeToggleRespectsTouchOption() {
        store.touchEnabled = false
        // This uses session() without waiting for the connection, because the toggle and its saved
        // option do not depend on the host.
        val activity = session()
        activity.click(R.id.btnModeToggle)
        assertEquals("Touch is disabled (Yes/No in Options)", ShadowToast.getTextOfLatestToast())
        assertEquals("Mouse", activity.text(R.id.btnModeToggle))
        store.touchEnabled = true
        activity.click(R.id.btnModeToggle)
        assertEquals("Touch", activity.text(R.id.btnModeToggle))
        // Touch mode hides the Right Click button and saves mouse mode as off; toggling back shows
        // it again and saves it as on.
        assertFalse(activity.shown(R.id.btnRightClick) || store.mouseModeDefault)
        activity.click(R.id.btnModeToggle)
        assertTrue(activity.shown(R.id.btnRightClick) && store.mouseModeDefault)
    }

    @Test
    fun keyboardBarSendsText() {
        val activity = connected()
        activity.click(R.id.btnKeyboard)
        assertTrue(activity.shown(R.id.layoutKeyboardBar))
        activity.type(R.id.etTypeText, "hello")
        activity.click(R.id.btnSendText)
        assertEquals("hello", next().getString("text"))
        // Send clears the field after sending its text.
        assertEquals("", activity.text(R.id.etTypeText))
        activity.click(R.id.btnSendEnter)
        assertEquals("ENTER", next().getString("key"))
        activity.click(R.id.btnSendBackspace)
        assertEquals("BACKSPACE", next().getString("key"))
        activity.click(R.id.btnKeyboard)
        assertFalse(activity.shown(R.id.layoutKeyboardBar))

        store.keyboardEnabled = false
        val refused = session()
        assertFalse(refused.shown(R.id.btnKeyboard))
        // performClick still works on a hidden button; the click must give the OFF toast and leave
        // the bar hidden.
        refused.click(R.id.btnKeyboard)
        assertEquals("Keyboard is set to OFF (enable in Options)", ShadowToast.getTextOfLatestToast())
        assertFalse(refused.shown(R.id.layoutKeyboardBar))
    }

    @Test
    fun specialKeysMenu() {
        // Starting in touch mode makes the label move from Touch to Mouse visible once item 0
        // turns touch off.
        store.mouseModeDefault = false
        val activity = connected()
        val codes = listOf("WAKE_SCREEN", "CTRL_ALT_DEL", "WIN", "ALT_TAB", "ESC", "TAB", "CTRL_C", "CTRL_V", "CTRL_A", "TASK_MGR", "LOCK")
        codes.forEachIndexed { i, code ->
            keys(activity, i + 2)
            assertEquals(code, next().getString("key"))
        }
        keys(activity, 0)
        assertFalse(store.touchEnabled)
        assertEquals("Mouse", activity.text(R.id.btnModeToggle))
        keys(activity, 1)
        assertFalse(store.keyboardEnabled || activity.shown(R.id.btnKeyboard))
        activity.click(R.id.btnZoomIn)
        // Zooming in after item 13 shows 150% again, which can only happen if item 13 reset the
        // zoom from 150% to 100%.
        keys(activity, 13)
        activity.click(R.id.btnZoomIn)
        assertEquals("Zoom: 150%", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun monitorPickerUsesHostList() {
        // The picker is opened right after launch, with no monitor list from the host yet, so it
        // shows the built-in list with Screen 1 checked.
        session().click(R.id.btnScreenSelect)
        assertEquals(listOf("All Screens (Combined / Dual View)", "✓ Screen 1 (Primary)", "Screen 2 (Secondary)"), dialog().items())

        val activity = connected()
        assertEquals("S1", activity.text(R.id.btnScreenSelect))
        activity.click(R.id.btnScreenSelect)
        assertEquals("get_monitors", next().getString("type"))
        // The monitors reply is only seen through the log, so the test waits for it there before
        // reading the dialog.
        waitUntil("the monitor list") { logHas("\"type\":\"monitors\"") }
        assertEquals(listOf("All Screens (Combined / Dual View)", "✓ Screen 1 (1280x720)", "Screen 2 (1024x768)"), dialog().items())
        // List position p selects monitor index p - 1: position 0 gives -1, which means all
        // screens, and position 2 gives index 1.
        dialog().choose(0)
        assertEquals(-1, next().getInt("index"))
        assertEquals("All", activity.text(R.id.btnScreenSelect))
        // Clearing the log keeps the next wait from matching the first monitors reply.
        ConnectionLogStore.clear()
        activity.click(R.id.btnScreenSelect)
        // Consumes the second get_monitors request, so the next read is the selection.
        next()
        waitUntil("the monitor list") { logHas("\"type\":\"monitors\"") }
        dialog().choose(2)
        assertEquals(1, next().getInt("index"))
        assertEquals("S2", activity.text(R.id.btnScreenSelect))
    }

    @Test
    fun qualityTogglesHdAndFast() {
        val activity = connected()
        activity.click(R.id.btnQuality)
        // Each toggle sends quality, fps and maxWidth together: HD sends 75, 18 and 1600, and Fast
        // sends 48, 12 and 1080.
        assertEquals(listOf(75, 18, 1600), next().let { m -> listOf("quality", "fps", "maxWidth").map { m.getInt(it) } })
        assertEquals("HD Mode", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.btnQuality)
        assertEquals(listOf(48, 12, 1080), next().let { m -> listOf("quality", "fps", "maxWidth").map { m.getInt(it) } })
        assertEquals("Fast Mode", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotateSavesOrientation() {
        val activity = session()
        // With the stored default of landscape, the button names the orientation it will switch
        // to.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals("Port", activity.text(R.id.btnRotate))
        activity.click(R.id.btnRotate)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals("Land", activity.text(R.id.btnRotate))
        assertFalse(store.defaultLandscape)
    }

    @Test
    fun toolbarHidesAndShows() {
        val activity = session()
        activity.click(R.id.btnHideBar)
        assertFalse(activity.shown(R.id.topToolbarScroll))
        assertTrue(activity.shown(R.id.btnShowBar))
        activity.click(R.id.btnShowBar)
        assertTrue(activity.shown(R.id.topToolbarScroll))
        assertFalse(activity.shown(R.id.btnShowBar))
    }

    @Test
    fun disconnectClosesTheSocket() {
        val activity = connected()
        activity.click(R.id.btnDisconnect)
        assertTrue(activity.isFinishing)
        controllers.last().pause().stop().destroy()
        waitUntil("the close") { "closed 1000 User disconnected" in host.received }
    }

    @Test
    fun connectionFailuresShowTheDialog() {
        // The port is reserved and released, so nothing is listening and the connection attempt
        // fails.
        val deadPort = ServerSocket(0).use { it.localPort }
        val down = session(url = "ws://127.0.0.1:$deadPort/ws")
        waitUntil("WS_FAIL") { logHas("[WS_FAIL]") }
        waitForDialog("URL: ws://127.0.0.1:$deadPort/ws").press(DialogInterface.BUTTON_POSITIVE)
        // The dialog's positive button copies the full log to the clipboard and finishes the
        // session.
        assertEquals(ConnectionLogStore.getFullLog(), clipboard())
        assertTrue(down.isFinishing)

        val invalid = session(url = "ws://[zz/ws")
        // The bad URL is logged during launch: it is asserted with no wait.
        assertTrue(logHas("[WS_ERR] Invalid URL 'ws://[zz/ws'"))
        waitForDialog("Invalid URL").press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(invalid.isFinishing)
    }
}
