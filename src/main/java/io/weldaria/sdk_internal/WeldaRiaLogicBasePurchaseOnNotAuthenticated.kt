/*
 * Handles a purchase rejected for missing authentication by running login and sending each of its
 * three outcomes to the purchase listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.listeners.PurchaseListener
import java.util.UUID

/**
 * On login success the purchase is rerun with the original arguments. Invalid statuses pass
 * through unchanged, and a login error becomes AuthenticationFailed. enableUiDismiss goes to both
 * login and the retry.
 */
internal suspend fun WeldaRiaLogicBase.purchaseOnNotAuthenticated(
    enableUiDismiss: Boolean,
    requestId: UUID?,
    amount: Long,
    customerReferenceNumber: String?,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    finishTimeOut: Long,
    listener: PurchaseListener
) = login(enableUiDismiss = enableUiDismiss, onSuccess = {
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
}, onInvalidStatus = { statuses ->
    listener.onPurchaseFailed(PurchaseFailure.InvalidStatus(statuses = statuses))
}, onError = {
    listener.onPurchaseFailed(failure = PurchaseFailure.AuthenticationFailed(it))
})
