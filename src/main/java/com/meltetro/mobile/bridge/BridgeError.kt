/*
 * Lets a bridge function fail with a message that call returns in an error field.
 */
package com.meltetro.mobile.bridge

/** An error that a bridge function reports back to the page. */
sealed class BridgeError(message: String) : Exception(message) {
    class InvalidParameters(message: String) : BridgeError(message)
}
