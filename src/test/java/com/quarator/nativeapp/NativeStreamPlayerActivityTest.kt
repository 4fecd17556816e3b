package com.quarator.nativeapp

import android.content.Intent
import com.meltetro.mobile.LocalServer
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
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
    private fun start(vararg extras: Pair<String, String>) = Robolectric.buildActivity(
        NativeStreamPlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), NativeStreamPlayerActivity::class.java)
            .apply { extras.forEach { (name, value) -> putExtra(name, value) } },
    ).setup().get()

    @Test
    fun withoutUrlItToastsAndFinishes() {
        assertTrue(start().isFinishing)
        assertEquals("Missing stream URL", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankHeadersFallBackToDefaults() = LocalServer().use { server ->
        server.serve("/live.ts", 200, "video/mp2t", "")
        start("url" to server.url("/live.ts"), "user_agent" to " ", "referer" to "")
        val request = server.requests.poll(10, SECONDS)!!
        assertEquals("Mozilla/5.0", request.getFirst("User-Agent"))
        assertNull(request.getFirst("Referer"))
    }
}
