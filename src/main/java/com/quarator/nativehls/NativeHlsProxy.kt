/*
 * Serves WebView resource requests by fetching the address in the "url" query parameter over
 * HttpURLConnection and returning the upstream status, headers and body. A response counts as an
 * HLS playlist when its content type or path says so; it is then read whole, and every URI in it
 * is rewritten to the local /proxy/hls endpoint, so segment, key and child-playlist requests come
 * back through handle. Other bodies are streamed, and the connection is released when the consumer
 * closes them. Any failure becomes a plain-text error response that carries the same CORS header.
 */
package com.quarator.nativehls

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class NativeHlsProxy {
    fun handle(request: WebResourceRequest): WebResourceResponse {
        // Without a url parameter no upstream request is made and a 400 is returned.
        val target = request.url.getQueryParameter("url")
            ?: return errorResponse(400, "Missing stream URL")
        return try {
            val connection = URL(target).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "*/*")
            // Requesting identity encoding keeps playlist text readable as-is and keeps a
            // forwarded Content-Length equal to the bytes streamed.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // The user agent is taken from the query parameter first, then the WebView's own
            // header, then a generic fallback.
            val userAgent = request.url.getQueryParameter("user_agent")
                ?: request.requestHeaders["User-Agent"]
                ?: "Mozilla/5.0"
            connection.setRequestProperty("User-Agent", userAgent)
            request.url.getQueryParameter("referer")?.takeIf { it.isNotBlank() }?.let {
                connection.setRequestProperty("Referer", it)
            }
            // Forwarding Range lets players seek inside segments; an upstream 206 and its
            // Content-Range are passed back through responseHeaders.
            request.requestHeaders["Range"]?.let { connection.setRequestProperty("Range", it) }

            val status = connection.responseCode
            // Error statuses read errorStream, which can be null; that case falls through to an
            // empty body below.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val mime = connection.contentType ?: "application/octet-stream"
            // This is the URL after any redirects, so relative playlist entries resolve against
            // where the playlist was actually served.
            val finalUrl = connection.url.toString()
            val playlist = mime.contains("mpegurl", ignoreCase = true) ||
                Uri.parse(finalUrl).path?.endsWith(".m3u8", ignoreCase = true) == true

            if (playlist && stream != null) {
                val text = stream.bufferedReader().use { it.readText() }
                // Headers are read before disconnecting, and Content-Length is dropped because
                // rewriting changes the body length.
                val headers = responseHeaders(connection, rewritten = true)
                connection.disconnect()
                val rewritten = rewritePlaylist(
                    playlist = text,
                    playlistUrl = finalUrl,
                    referer = request.url.getQueryParameter("referer") ?: finalUrl,
                    userAgent = request.url.getQueryParameter("user_agent"),
                )
                return WebResourceResponse(
                    "application/vnd.apple.mpegurl",
                    "UTF-8",
                    status,
                    responseReason(status),
                    headers,
                    ByteArrayInputStream(rewritten.toByteArray(Charsets.UTF_8)),
                )
            }

            // Streamed bodies keep the connection open until the consumer closes them.
            val body = stream?.let { upstream ->
                object : FilterInputStream(upstream.buffered(256 * 1024)) {
                    override fun close() {
                        super.close()
                        connection.disconnect()
                    }
                }
            } ?: ByteArrayInputStream(ByteArray(0))

            WebResourceResponse(
                mime.substringBefore(';'),
                null,
                status,
                responseReason(status),
                responseHeaders(connection, rewritten = false),
                body,
            )
        } catch (error: Exception) {
            Log.e(TAG, "HLS request failed: $target", error)
            // Malformed URLs, timeouts and I/O errors all surface as 502 with the exception
            // message.
            errorResponse(502, "Unable to load stream: ${error.message ?: "network error"}")
        }
    }

    /**
     * Blank lines are kept, tag lines have only their URI="..." attributes rewritten, and every
     * other line is treated as a URI; lineSequence also splits CRLF, so output lines always end
     * with a bare LF.
     */
    private fun rewritePlaylist(
        playlist: String,
        playlistUrl: String,
        referer: String,
        userAgent: String?,
    ): String = playlist.lineSequence().joinToString("\n") { line ->
        if (line.isBlank()) {
            line
        } else if (line.startsWith("#")) {
            Regex("URI=\"([^\"]+)\"").replace(line) { match ->
                "URI=\"${rewritePlaylistUrl(playlistUrl, referer, userAgent, match.groupValues[1])}\""
            }
        } else {
            rewritePlaylistUrl(playlistUrl, referer, userAgent, line.trim())
        }
    }

    private fun rewritePlaylistUrl(
        playlistUrl: String,
        referer: String,
        userAgent: String?,
        value: String,
    ): String {
        // data: URIs carry their content inline, so they are left unchanged.
        if (value.isBlank() || value.startsWith("data:")) return value
        val resolved = URL(URL(playlistUrl), value).toString()
        val params = mutableListOf(
            "url=${encode(resolved)}",
            "referer=${encode(referer)}",
        )
        if (!userAgent.isNullOrBlank()) params += "user_agent=${encode(userAgent)}"
        // Each value is URL-encoded, so a nested URL with its own query string stays a single
        // parameter.
        return "http://127.0.0.1/proxy/hls?${params.joinToString("&")}"
    }

    private fun responseHeaders(
        connection: HttpURLConnection,
        rewritten: Boolean,
    ): Map<String, String> = buildMap {
        put("Access-Control-Allow-Origin", "*")
        put("Cache-Control", "no-cache")
        listOf("Accept-Ranges", "Content-Range").forEach { name ->
            connection.getHeaderField(name)?.let { put(name, it) }
        }
        if (!rewritten) connection.getHeaderField("Content-Length")?.let { put("Content-Length", it) }
    }

    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

    private fun errorResponse(status: Int, message: String): WebResourceResponse =
        WebResourceResponse(
            "text/plain",
            "UTF-8",
            status,
            responseReason(status),
            mapOf("Access-Control-Allow-Origin" to "*"),
            ByteArrayInputStream(message.toByteArray(StandardCharsets.UTF_8)),
        )

    private fun responseReason(status: Int): String = when (status) {
        200 -> "OK"
        206 -> "Partial Content"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        416 -> "Range Not Satisfiable"
        500 -> "Internal Server Error"
        502 -> "Bad Gateway"
        503 -> "Service Unavailable"
        else -> "HTTP $status"
    }

    companion object {
        private const val TAG = "NativeHlsProxy"
    }
}
