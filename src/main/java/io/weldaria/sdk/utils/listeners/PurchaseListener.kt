package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.TransactionData

interface PurchaseListener {
    fun onPurchaseApproved(transactionData: TransactionData)

    fun onPurchaseFailed(failure: PurchaseFailure)
}
