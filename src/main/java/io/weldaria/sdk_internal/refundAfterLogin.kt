/*
 * Sends the refund to the logic base again, passing every argument unchanged, including the same
 * listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.RefundListener

import java.util.UUID

internal suspend fun refundAfterLogin(
    base: WeldaRiaLogicBase,
    requestId: UUID?,
    amount: Long,
    transactionUuid: String?,
    customerReferenceNumber: String?,
    enableReceiptUi: Boolean,
    enableUiDismiss: Boolean,
    enableEditableRefundAmountUi: Boolean,
    enableReversal: Boolean,
    finishTimeOut: Long,
    adminPin: String?,
    listener: RefundListener
) {
    // No login state is checked here; in loginThenRefund this call is reached only from the login
    // success callback.
    base.refund(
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
}
