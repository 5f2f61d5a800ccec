/*
 * Fails a reconcile because the SDK version is unsupported, reporting UNSUPPORTED_SDK_VERSION as
 * the only status.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReconcileListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reconcileOnUnsupportedVersion(listener: ReconcileListener){
    // As in the purchase case, the failure is delivered on the main dispatcher.
    withContext(Dispatchers.Main) {
        listener.onReconcileFailed(
            ReconcileFailure.InvalidStatus(
                listOf(
                    StatusCheckError.UNSUPPORTED_SDK_VERSION
                )
            )
        )
    }
}
