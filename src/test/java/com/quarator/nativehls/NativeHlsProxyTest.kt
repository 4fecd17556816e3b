/*
 * Calls NativeHlsProxy.handle directly with fake WebView requests, with no activity or WebView
 * involved. One test checks that a ranged segment request passes its Range header upstream. It
 * also checks that status, headers and body come back unchanged apart from the MIME type. The
 * other test checks the error answers.
 */
package com.quarator.nativehls

import com.meltetro.mobile.LocalServer
import com.meltetro.mobile.webRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeHlsProxyTest {
    private val proxy = NativeHlsProxy()

    @Test
    fun segmentsPassOnWithTheirRange() = LocalServer().use { server ->
        server.serve("/seg.ts", 206, "video/mp2t; charset=binary", "0123", "Content-Range" to "bytes 0-3/10")
        val response = proxy.handle(webRequest(
            "http://127.0.0.1/proxy/hls?url=${server.url("/seg.ts")}", mapOf("Range" to "bytes=0-3")))
        assertEquals("bytes=0-3", server.requests.single().getFirst("Range"))
        assertEquals(206, response.statusCode)
        // A content type with a parameter is cut down to the bare MIME type. Content-Length 4
        // matches the four-byte body 0123.
        assertEquals("video/mp2t", response.mimeType)
        assertEquals("bytes 0-3/10", response.responseHeaders["Content-Range"])
        assertEquals("4", response.responseHeaders["Content-Length"])
        assertEquals("0123", response.data.bufferedReader().readText())
    }

    @Test
    fun failuresAnswerWithAnError() {
        val missing = proxy.handle(webRequest("http://127.0.0.1/proxy/hls"))
        assertEquals(400, missing.statusCode)
        assertEquals("Missing stream URL", missing.data.bufferedReader().readText())
        // Nothing listens on port 1, so the upstream fetch fails and the proxy answers 502. A
        // request without a url gives 400.
        assertEquals(502, proxy.handle(webRequest("http://127.0.0.1/proxy/hls?url=http://127.0.0.1:1/a.ts")).statusCode)
    }
}
