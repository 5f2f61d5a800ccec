/*
 * Retries a reversal after an install attempt. If base.install() returns true, the reversal is
 * started again with the same arguments. Otherwise the listener gets an InvalidStatus failure
 * holding NOT_INSTALLED.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReversalListener
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.reversalInstallRequired(
    base: WeldaRiaLogicBase,
    transactionUuid: String?,
    enableReceiptUi: Boolean,
    enableUiDismiss: Boolean,
    finishTimeOut: Long,
    listener: ReversalListener
) {
    if (base.install()) {
        base.reversal(
            transactionUuid,
            enableReceiptUi,
            enableUiDismiss,
            finishTimeOut,
            listener
        )
    } else {
        // Reached only when install returns false, so the reversal is never attempted.
        listener.onReversalFailed(ReversalFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
    }
}
