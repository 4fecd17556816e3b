/*
 * Gives tests a real loopback HTTP server and a fake WebView request. serve registers a fixed
 * response for each path and records each request's headers in requests. A test can then poll
 * those headers after the code under test has fetched. url builds addresses on the port the system
 * chose, and webRequest builds a GET request that carries only a URL and headers.
 */
package com.meltetro.mobile

import android.net.Uri
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

/** An HTTP server on 127.0.0.1 for the tests: fixed answers by path, and the headers of each request. */
class LocalServer : AutoCloseable {
    /**
     * Port 0 asks the system for a free port. The server starts at construction, so serve adds
     * contexts to a server that is already running.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    val requests = LinkedBlockingQueue<Headers>()

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun serve(path: String, status: Int, type: String, body: String, vararg headers: Pair<String, String>) {
        server.createContext(path) { exchange ->
            requests.add(exchange.requestHeaders)
            exchange.responseHeaders.add("Content-Type", type)
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
    }

    override fun close() = server.stop(0)
}

/** A GET request as the WebView hands it to its WebViewClient. */
fun webRequest(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}
