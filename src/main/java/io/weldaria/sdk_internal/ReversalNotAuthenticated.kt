/*
 * Logs in before a reversal and routes the login outcome to the reversal listener. On success,
 * base.reversal runs with the caller's arguments. An invalid status is passed on as InvalidStatus
 * with the login's own error list. An error becomes AuthenticationFailed.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.listeners.ReversalListener
import kotlinx.coroutines.CoroutineScope

/**
 * The parameter order differs from reversalInstallRequired: enableUiDismiss comes before
 * transactionUuid.
 */
internal suspend fun CoroutineScope.reversalNotAuthenticated(
    base: WeldaRiaLogicBase,
    enableUiDismiss: Boolean,
    transactionUuid: String?,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: ReversalListener
) {
    // The leading timeout parameter of login keeps its default value.
    base.login(
        enableUiDismiss = enableUiDismiss,
        onSuccess = {
            base.reversal(
                transactionUuid,
                enableReceiptUi,
                enableUiDismiss,
                finishTimeOut,
                listener
            )
        },
        onInvalidStatus = { errors ->
            listener.onReversalFailed(
                ReversalFailure.InvalidStatus(
                    errors
                )
            )
        },
        onError = {
            listener.onReversalFailed(ReversalFailure.AuthenticationFailed(it))
        }
    )
}
