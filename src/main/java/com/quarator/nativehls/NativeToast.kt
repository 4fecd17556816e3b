/*
 * Exposes a bridge function that shows an Android toast. It requires a string "message", and a
 * "duration" of "long" in any case selects LENGTH_LONG, while any other value is short. The toast
 * is posted to the main looper, so success is returned before it actually appears.
 */
package com.quarator.nativehls

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.meltetro.mobile.bridge.BridgeError
import com.meltetro.mobile.bridge.BridgeFunction

object NativeToast {

    class Show(private val activity: FragmentActivity) : BridgeFunction {

        @Throws(BridgeError.InvalidParameters::class)
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            val message = parameters["message"] as? String
                ?: throw BridgeError.InvalidParameters("message is required")
            val length = if ((parameters["duration"] as? String)?.lowercase() == "long") {
                Toast.LENGTH_LONG
            } else {
                Toast.LENGTH_SHORT
            }

            // Toasts are shown from Android's main looper.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(activity.applicationContext, message, length).show()
            }

            return mapOf("success" to true)
        }
    }
}
