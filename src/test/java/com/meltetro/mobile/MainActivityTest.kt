/*
 * Drives MainActivity through the same entry points a page uses: the object registered as
 * NativeBridge and the WebView's client. Each test builds a fresh activity and finds its WebView
 * as the only child of the content view. It then checks effects such as finishing, toasts, started
 * intents and requests that reach a LocalServer.
 */
package com.meltetro.mobile

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import com.quarator.nativeapp.NativeStreamPlayerActivity
import java.net.URLEncoder
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each job, started as the page starts it: through MainActivity's bridge and WebViewClient. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    /**
     * Reading the registered interface, rather than using activity directly, checks that onCreate
     * registered it under the name NativeBridge.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("NativeBridge") as MainActivity

    /**
     * Idling the main looper runs any work the call queued on the main thread before the test
     * asserts.
     */
    private fun call(name: String, parameters: String): String =
        bridge.call(name, parameters).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun exitFinishesTheActivity() {
        call("AppFunctions.Exit", "{}")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showToastsTheMessage() {
        assertEquals("""{"success":true}""", call("NativeToast.Show", """{"message":"Saved","duration":"long"}"""))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        // With no duration parameter, the toast falls back to LENGTH_SHORT.
        call("NativeToast.Show", """{"message":"Saved"}""")
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        // A missing message comes back as the BridgeError text inside call's error map.
        assertEquals("""{"error":"message is required"}""", call("NativeToast.Show", "{}"))
    }

    @Test
    fun playStartsThePlayerOnTheStream() = LocalServer().use { server ->
        server.serve("/live.ts", 200, "video/mp2t", "")
        val url = server.url("/live.ts")
        call("NativeStreamPlayer.Play", """{"url":"$url","title":"News","user_agent":"Agent/1","referer":"http://ref/"}""")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NativeStreamPlayerActivity::class.java.name, intent.component?.className)
        assertEquals(listOf(url, "News", "Agent/1", "http://ref/"),
            listOf("url", "title", "user_agent", "referer").map { intent.getStringExtra(it) })
        // Starting the player with the captured intent shows that the extras reach the stream
        // request as User-Agent and Referer headers.
        Robolectric.buildActivity(NativeStreamPlayerActivity::class.java, intent).setup()
        // poll waits up to ten seconds because the fetch may finish after setup returns; a null
        // result fails through !!.
        val request = server.requests.poll(10, SECONDS)!!
        assertEquals("Agent/1", request.getFirst("User-Agent"))
        assertEquals("http://ref/", request.getFirst("Referer"))
    }

    @Test
    fun proxyRewritesPlaylistsThroughItself() = LocalServer().use { server ->
        server.serve("/hls/index.m3u8", 200, "application/vnd.apple.mpegurl",
            "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\nseg1.ts\n")
        fun proxied(url: String) = "http://127.0.0.1/proxy/hls?url=${URLEncoder.encode(url, "UTF-8")}" +
            "&referer=${URLEncoder.encode("http://ref/", "UTF-8")}"
        val client = shadowOf(webView).webViewClient
        val response = client.shouldInterceptRequest(webView, webRequest(proxied(server.url("/hls/index.m3u8"))))!!
        val lines = response.data.bufferedReader().readLines()
        assertEquals("#EXT-X-KEY:METHOD=AES-128,URI=\"${proxied(server.url("/hls/key.bin"))}\"", lines[1])
        assertEquals(proxied(server.url("/hls/seg1.ts")), lines[3])
        // A non-proxy path on the same origin gives null, which leaves the WebView to load it.
        assertNull(client.shouldInterceptRequest(webView, webRequest("http://127.0.0.1/index.php")))
    }
}
