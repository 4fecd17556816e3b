/*
 * Hosts a WebView on the local origin and lets its scripts reach native code through one
 * JavaScript interface. A page calls NativeBridge.call with a function name and a JSON object.
 * call looks the name up in a fixed map, runs the function and returns its result map as JSON
 * text. Requests for PROXY_URL go to the shared NativeHlsProxy. onCreate registers the interface
 * and client before loadUrl, so the first page already has both.
 */
package com.meltetro.mobile

import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import com.meltetro.mobile.bridge.BridgeError
import com.meltetro.mobile.bridge.BridgeFunction
import com.quarator.nativeapp.AppFunctions
import com.quarator.nativeapp.NativeStreamPlayerActivity
import com.quarator.nativehls.NativeHlsProxy
import com.quarator.nativehls.NativeToast
import org.json.JSONObject

/**
 * The app's start: a WebView on the PHP page runtime's origin, whose pages call the bridge
 * functions as `NativeBridge.call(name, json)` and load HLS through NativeHlsProxy.
 */
class MainActivity : FragmentActivity() {

    /**
     * One proxy instance answers every intercepted request for as long as the activity lives.
     */
    private val proxy = NativeHlsProxy()

    /**
     * Keys are the names pages pass to call; a name missing from the map gives an error object
     * instead of an exception.
     */
    private val functions: Map<String, BridgeFunction> = mapOf(
        "AppFunctions.Exit" to AppFunctions.Exit(this),
        "NativeToast.Show" to NativeToast.Show(this),
        "NativeStreamPlayer.Play" to BridgeFunction { parameters ->
            val intent = Intent(this, NativeStreamPlayerActivity::class.java)
            // Only string values are copied, so a missing or non-string parameter leaves that
            // extra unset. The tests show the parameter names equal the extra keys: url, title,
            // user_agent and referer.
            listOf(
                NativeStreamPlayerActivity.EXTRA_URL,
                NativeStreamPlayerActivity.EXTRA_TITLE,
                NativeStreamPlayerActivity.EXTRA_USER_AGENT,
                NativeStreamPlayerActivity.EXTRA_REFERER,
            ).forEach { name -> (parameters[name] as? String)?.let { intent.putExtra(name, it) } }
            startActivity(intent)
            // An empty map reaches the page as the JSON text {}.
            emptyMap()
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, "NativeBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? =
                if (request.url.toString().substringBefore('?') == PROXY_URL) proxy.handle(request) else null
        }
        setContentView(webView)
        webView.loadUrl(ORIGIN)
    }

    /** Runs the bridge function [name] with a JSON object of parameters; returns a JSON object. */
    @JavascriptInterface
    fun call(name: String, parameters: String): String {
        val json = JSONObject(parameters)
        val result = try {
            // JSONObject.get keeps JSON types, so a number arrives as a number and a nested object
            // as a JSONObject, not as a String.
            functions[name]?.execute(json.keys().asSequence().associateWith { json.get(it) })
                ?: mapOf("error" to "Unknown function: $name")
        } catch (error: BridgeError) {
            // A BridgeError becomes {"error": message}. For example, NativeToast.Show without a
            // message returns {"error":"message is required"}.
            mapOf("error" to error.message)
        }
        return JSONObject(result).toString()
    }

    companion object {
        private const val ORIGIN = "http://127.0.0.1/"
        private const val PROXY_URL = "${ORIGIN}proxy/hls"
    }
}
