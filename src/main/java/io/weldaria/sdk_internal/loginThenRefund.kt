/*
 * Runs a login through the logic base, then either continues the refund or reports a refund
 * failure to the listener, depending on which login callback fires. The same enableUiDismiss flag
 * is used for the login and for the later refund.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.RefundListener

import java.util.UUID

// Logs in with the default start time, then retries the refund.
internal suspend fun loginThenRefund(
    base: WeldaRiaLogicBase,
    enableUiDismiss: Boolean,
    requestId: UUID?,
    amount: Long,
    transactionUuid: String?,
    customerReferenceNumber: String?,
    enableReceiptUi: Boolean,
    enableEditableRefundAmountUi: Boolean,
    enableReversal: Boolean,
    finishTimeOut: Long,
    adminPin: String?,
    listener: RefundListener
) {
    // Arguments go to refundAfterLogin by position, and its order puts enableReceiptUi before
    // enableUiDismiss, unlike this function's parameter list.
    base.login(
        enableUiDismiss = enableUiDismiss,
        onSuccess = {
            refundAfterLogin(
                base,
                requestId,
                amount,
                transactionUuid,
                customerReferenceNumber,
                enableReceiptUi,
                enableUiDismiss,
                enableEditableRefundAmountUi,
                enableReversal,
                finishTimeOut,
                adminPin,
                listener
            )
        },
        onInvalidStatus = { list -> reportInvalidStatus(listener, list) },
        onError = { message -> reportAuthFailure(listener, message) }
    )
}
