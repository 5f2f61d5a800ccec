/*
 * Adapts a reconcile response Bundle to the shared handler. The listener and both recovery
 * callbacks are bound at construction, so callers pass only the bundle.
 */
package io.weldaria.sdk_internal

import android.os.Bundle

import io.weldaria.sdk.utils.listeners.GetReconcileListener

class ReconcileResponseHandler(
    private val listener: GetReconcileListener,
    private val onNotAuthenticated: suspend () -> Unit,
    private val onInstallRequired: suspend () -> Unit,
) {
    suspend fun run(bundle: Bundle) {
        handleGetReconcileResponse(
            listener,
            bundle,
            onNotAuthenticated,
            onInstallRequired,
        )
    }
}
