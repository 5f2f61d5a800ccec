/*
 * Handles a purchase that first needs an install. It runs install and, on success, retries the
 * purchase with the same arguments; otherwise it fails the listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.PurchaseListener
import java.util.UUID

internal suspend fun WeldaRiaLogicBase.purchaseOnInstallRequired(
    requestId: UUID?,
    amount: Long,
    customerReferenceNumber: String?,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    enableUiDismiss: Boolean,
    finishTimeOut: Long,
    listener: PurchaseListener
) {
    // When install() returns false, the purchase is skipped and the listener gets a single
    // NOT_INSTALLED status.
    if (install()) {
        purchase(
            requestId = requestId,
            amount = amount,
            customerReferenceNumber = customerReferenceNumber,
            enableReceiptUi = enableReceiptUi,
            enableReversal = enableReversal,
            enableUiDismiss = enableUiDismiss,
            finishTimeOut = finishTimeOut,
            listener = listener
        )
    } else
        listener.onPurchaseFailed(PurchaseFailure.InvalidStatus(statuses = listOf(StatusCheckError.NOT_INSTALLED)))
}
