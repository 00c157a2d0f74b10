package com.dorroto.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import stubs.PcHostStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun launcherOpensUnpairedStatus() {
        val activity = launch()
        assertTrue(activity.findViewById<TextView>(R.id.tvTrustStatus).text.startsWith("NOT PAIRED YET"))
        assertTrue(activity.findViewById<TextView>(R.id.tvDeviceId).text.startsWith("Device ID: AND-"))
        assertTrue(activity.findViewById<TextView>(R.id.tvVpnStatus).text.startsWith("Network: Direct"))
        assertFalse(activity.findViewById<Button>(R.id.btnConnect).isEnabled)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnUnpair).visibility)
    }

    @Test
    fun testConnectionProbesTheHost() {
        val host = PcHostStub("123456", "secret").apply { start() }
        ConnectionLogStore.clear()
        val activity = launch()
        val url = activity.findViewById<EditText>(R.id.etServerUrl)
        url.setText("http://${host.server.hostName}:${host.server.port}")
        activity.findViewById<Button>(R.id.btnTestConn).performClick()
        assertEquals(host.url, url.text.toString())
        assertEquals(host.url, DeviceTrustStore(activity).serverUrl)
        waitUntil("TEST_OK") { logHas("[TEST_OK] HTTP 200 | PC host STUB-PC online") }
        assertEquals("PC Online! HTTP 200", ShadowToast.getTextOfLatestToast())

        url.setText("${host.server.hostName}:${ServerSocket(0).use { it.localPort }}")
        activity.findViewById<Button>(R.id.btnTestConn).performClick()
        waitUntil("TEST_FAIL") { logHas("[TEST_FAIL]") }

        url.setText(" ")
        activity.findViewById<Button>(R.id.btnTestConn).performClick()
        assertEquals("Enter or scan Server URL first", ShadowToast.getTextOfLatestToast())
        host.server.shutdown()
    }
}
