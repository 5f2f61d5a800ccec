/*
 * Fails a reconciliation request outright because the SDK version is unsupported, with no retry.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnsupportedVersionReconcile(
    private val listener: GetReconcileListener,
) {
    /**
     * run suspends until the listener call on the main dispatcher returns, so callers resume only
     * after the failure has been delivered.
     */
    suspend fun run() {
        // Report the failure on the main thread
        withContext(Dispatchers.Main) {
            listener.onFailure(
                GetDataFailure.InvalidStatus(
                    listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION),
                ),
            )
        }
    }
}
