/*
 * Fails a purchase because the SDK version is unsupported, handing the listener an InvalidStatus
 * whose only status is UNSUPPORTED_SDK_VERSION.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.PurchaseListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun purchaseOnUnsupportedVersion(listener: PurchaseListener) {
    // The callback is moved onto the main dispatcher, so the listener runs on the main thread.
    withContext(Dispatchers.Main) {
        listener.onPurchaseFailed(
            PurchaseFailure.InvalidStatus(statuses = listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION))
        )
    }
}
