/*
 * Replays a payment session: execute passes the arguments stored at construction unchanged to
 * base.paymentSession, so every call repeats the same request.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.SessionListener
import java.util.UUID

internal class PaymentSessionRetryAction(
    private val base: WeldaRiaLogicBase,
    private val sessionId: String,
    private val requestId: UUID?,
    private val finishTimeOut: Long,
    private val enableReceiptUi: Boolean,
    private val enableReversal: Boolean,
    private val enableUiDismiss: Boolean,
    private val listener: SessionListener
) {
    suspend fun execute() {
        // Arguments are matched by position, so this order must follow paymentSession's parameter
        // list.
        base.paymentSession(
            sessionId,
            requestId,
            finishTimeOut,
            enableReceiptUi,
            enableReversal,
            enableUiDismiss,
            listener
        )
    }
}
