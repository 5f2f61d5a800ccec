/*
 * Answers an unauthenticated payment session by calling base.login with three callbacks: onSuccess
 * reruns the same session through PaymentSessionRetryAction, while onInvalidStatus and onError
 * report a failure to the shared listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.SessionListener
import java.util.UUID

internal class PaymentSessionNotAuthenticatedAction(
    private val base: WeldaRiaLogicBase,
    private val enableUiDismiss: Boolean,
    private val sessionId: String,
    private val requestId: UUID?,
    private val finishTimeOut: Long,
    private val enableReceiptUi: Boolean,
    private val enableReversal: Boolean,
    private val listener: SessionListener
) {
    suspend fun execute() {
        // enableUiDismiss comes first in this constructor but seventh in the retry action's, so
        // these positional arguments follow the retry action's order.
        val retry = PaymentSessionRetryAction(
            base,
            sessionId,
            requestId,
            finishTimeOut,
            enableReceiptUi,
            enableReversal,
            enableUiDismiss,
            listener
        )
        val invalidStatus = SessionInvalidStatusHandler(listener)
        val authFailed = SessionAuthenticationFailureHandler(listener)

        // The first login parameter keeps its default value
        base.login(
            enableUiDismiss = enableUiDismiss,
            onSuccess = retry::execute,
            onInvalidStatus = invalidStatus::handle,
            onError = authFailed::handle
        )
    }
}
