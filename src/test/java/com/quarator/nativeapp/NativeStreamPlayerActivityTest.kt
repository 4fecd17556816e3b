/*
 * Starts the player activity with chosen string extras and checks its behaviour from outside.
 * controller builds the intent and runs the activity through setup, and start returns just the
 * activity. The tests cover a missing url, blank header extras, and a stop and restart cycle.
 * LocalServer shows which headers the player sends.
 */
package com.quarator.nativeapp

import android.content.Intent
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import com.meltetro.mobile.LocalServer
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NativeStreamPlayerActivityTest {
    private fun controller(vararg extras: Pair<String, String>) = Robolectric.buildActivity(
        NativeStreamPlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), NativeStreamPlayerActivity::class.java)
            .apply { extras.forEach { (name, value) -> putExtra(name, value) } },
    ).setup()

    private fun start(vararg extras: Pair<String, String>) = controller(*extras).get()

    @Test
    fun withoutUrlItToastsAndFinishes() {
        assertTrue(start().isFinishing)
        assertEquals("Missing stream URL", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankHeadersFallBackToDefaults() = LocalServer().use { server ->
        server.serve("/live.ts", 200, "video/mp2t", "")
        // A whitespace-only user_agent and an empty referer count as absent: the request carries
        // Mozilla/5.0 and no Referer header.
        start("url" to server.url("/live.ts"), "user_agent" to " ", "referer" to "")
        val request = server.requests.poll(10, SECONDS)!!
        assertEquals("Mozilla/5.0", request.getFirst("User-Agent"))
        assertNull(request.getFirst("Referer"))
    }

    @Test
    fun comingBackFromTheBackgroundPlaysAgain() = LocalServer().use { server ->
        server.serve("/live.ts", 200, "video/mp2t", "")
        // Pause, stop, restart and resume mirror leaving the app and coming back; afterwards the
        // PlayerView must again have a player attached.
        val activity = controller("url" to server.url("/live.ts")).pause().stop().restart().resume().get()
        val view = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PlayerView
        assertNotNull(view.player)
    }
}
