/*
 * Recovers a reconciliation lookup that first needs an install. It runs the install on the shared
 * base and, if that succeeds, repeats the lookup with the same arguments and listener. Otherwise
 * it reports a not-installed status.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener

internal class InstallRequiredReconcile(
    private val base: WeldaRiaLogicBase,
    private val reconciliationUuid: String,
    private val enableReceiptUi: Boolean,
    private val finishTimeOut: Long,
    private val listener: GetReconcileListener,
) {
    suspend fun run() {
        // Retry the request once the install succeeded
        if (base.install()) {
            // The outcome of the retry reaches the listener through the base method, not through
            // this class.
            base.getReconciliationByUuid(
                reconciliationUuid,
                enableReceiptUi,
                finishTimeOut,
                listener,
            )
        } else {
            listener.onFailure(
                GetDataFailure.InvalidStatus(
                    listOf(StatusCheckError.NOT_INSTALLED),
                ),
            )
        }
    }
}
