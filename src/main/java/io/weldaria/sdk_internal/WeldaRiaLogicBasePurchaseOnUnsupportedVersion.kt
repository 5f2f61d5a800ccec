/*
 * Fails a purchase at once with a single UNSUPPORTED_SDK_VERSION status. Unlike the session
 * variant, it does not switch dispatcher.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.PurchaseListener

internal suspend fun WeldaRiaLogicBase.purchaseOnUnsupportedVersion(listener: PurchaseListener) {
    listener.onPurchaseFailed(
        PurchaseFailure.InvalidStatus(statuses = listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION))
    )
}
