/*
 * Each function turns decoded JSON parameters into a result map that is serialized back to JSON.
 */
package com.meltetro.mobile.bridge

/** A native function that the page calls through the bridge by its name. */
fun interface BridgeFunction {
    fun execute(parameters: Map<String, Any>): Map<String, Any?>
}
