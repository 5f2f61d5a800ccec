/*
 * Continues a refund after an install attempt. If install returns true, the original arguments go
 * straight back into refund. If it returns false, the request ends with an invalid-status failure.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.RefundListener

import java.util.UUID

// Retries the refund once the install succeeded, otherwise reports it as not installed.
internal suspend fun refundAfterInstall(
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
    // install is awaited first, so refund runs only when it returned true.
    if (base.install()) {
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
    } else {
        // The failure carries a one-element list holding only NOT_INSTALLED, the same
        // InvalidStatus shape as other status failures.
        listener.onRefundFailed(
            RefundFailure.InvalidStatus(
                listOf(
                    StatusCheckError.NOT_INSTALLED
                )
            )
        )
    }
}
