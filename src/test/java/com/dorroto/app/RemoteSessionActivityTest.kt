package com.dorroto.app

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteSessionActivityTest {
    @Test
    fun opensFromAuthIntent() {
        val intent = Intent(RuntimeEnvironment.getApplication(), RemoteSessionActivity::class.java)
            .putExtra("mode", "auth").putExtra("url", "ws://127.0.0.1:9/ws")
        Robolectric.buildActivity(RemoteSessionActivity::class.java, intent).setup()
        assertTrue(ConnectionLogStore.getFullLog().contains("[WS] Connecting (auth) to ws://127.0.0.1:9/ws"))
    }
}
