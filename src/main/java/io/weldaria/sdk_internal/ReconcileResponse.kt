/*
 * Passes the reconcile result bundle, the listener and both suspendable recovery callbacks
 * unchanged to handleReconcileResponse.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.ReconcileListener

internal suspend fun reconcileResponse(bundle: Bundle, onNotAuthenticated: suspend () -> Unit, onInstallRequired: suspend () -> Unit, listener: ReconcileListener) {
    handleReconcileResponse(bundle, onNotAuthenticated, onInstallRequired, listener)
}
