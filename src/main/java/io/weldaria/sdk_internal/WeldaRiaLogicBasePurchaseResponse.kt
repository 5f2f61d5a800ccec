/*
 * Forwards a purchase response bundle and listener to handlePurchaseResponse. The caller's install
 * callback is passed in as that function's plugin-update handler, with nothing else changed.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.PurchaseListener

internal suspend fun WeldaRiaLogicBase.purchaseResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit,
    listener: PurchaseListener
) {
    handlePurchaseResponse(
        bundle = bundle,
        onNotAuthenticated = onNotAuthenticated,
        onPluginUpdateRequired = onInstallRequired,
        listener = listener
    )
}
