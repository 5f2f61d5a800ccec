/*
 * Recovers a session that needs installation: execute awaits base.install, and if it returns true,
 * starts the payment session again with the stored arguments; if it returns false, the listener
 * gets an InvalidStatus failure holding only NOT_INSTALLED.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.SessionListener
import java.util.UUID

internal class SessionInstallRequiredAction(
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
        if (base.install()) {
            // Arguments are matched by position, in the order paymentSession takes them.
            base.paymentSession(
                sessionId,
                requestId,
                finishTimeOut,
                enableReceiptUi,
                enableReversal,
                enableUiDismiss,
                listener
            )
        } else {
            listener.onSessionFailed(
                SessionFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED))
            )
        }
    }
}
