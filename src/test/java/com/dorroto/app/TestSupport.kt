/*
 * Shared helpers for the Robolectric tests: a polling wait that pumps the main looper, view
 * shortcuts, launching MainActivity, and setting the biometric and network state the activities
 * read.
 */
package com.dorroto.app

import android.app.Activity
import android.content.ClipboardManager
import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs the main looper until the condition holds, while okhttp and the stand-in work on their threads. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // The loop idles the looper before each check so that work posted from background callbacks
    // runs. It fails with the given name after 10 seconds.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

fun logHas(text: String) = ConnectionLogStore.getFullLog().contains(text)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** MainActivity as the launcher starts it. */
fun launchMain(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // setup() takes the activity through create, start, postCreate, resume and visible.
    return Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
}

fun lockScreenSetUp(usable: Boolean = true) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
    // With usable false, the app sees no way to authenticate.
    Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(usable)
}

/** Makes the active network a VPN, as the phone's connectivity service would report it. */
fun vpnOn() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val vpn = ShadowNetworkCapabilities.newInstance()
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    // Only checks made after this call see the VPN.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
}

/**
 * Returns null if nothing has been copied, or else the text of the first clip item.
 */
fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()
