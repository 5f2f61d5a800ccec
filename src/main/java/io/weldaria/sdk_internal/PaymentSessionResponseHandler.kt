/*
 * Wraps session-response handling in an object: handle forwards the Bundle, both recovery
 * callbacks and the listener to handleSessionResponse.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.SessionListener

class PaymentSessionResponseHandler(
    private val onNotAuthenticated: suspend () -> Unit,
    private val onInstallRequired: suspend () -> Unit,
    private val listener: SessionListener
) {
    suspend fun handle(bundle: Bundle) {
        handleSessionResponse(bundle, onNotAuthenticated, onInstallRequired, listener)
    }
}
