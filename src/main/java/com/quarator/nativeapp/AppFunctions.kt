/*
 * Exposes a bridge function that ignores its parameters, asks the main thread to finish the
 * hosting activity and remove its task, and returns an empty result.
 */
package com.quarator.nativeapp

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.meltetro.mobile.bridge.BridgeFunction

object AppFunctions {
    class Exit(private val context: Context) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any?> {
            Handler(Looper.getMainLooper()).post {
                (context as? Activity)?.finishAndRemoveTask()
            }
            return emptyMap()
        }
    }
}
