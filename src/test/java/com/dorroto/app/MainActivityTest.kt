package com.dorroto.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
}
