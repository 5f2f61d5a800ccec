/*
 * Passes a transaction page response Bundle, with the listener and two suspend fallbacks, to
 * handleTransactionListPageResponse.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

internal class TransactionListPageResponseHandler(
    private val listener: GetTransactionPageListener,
    private val onNotAuthenticated: suspend () -> Unit,
    private val onInstallRequired: suspend () -> Unit
) {
    suspend operator fun invoke(bundle: Bundle?) {
        // A null bundle is replaced by an empty Bundle, and onInstallRequired is passed in as the
        // plugin update callback.
        handleTransactionListPageResponse(
            listener = listener,
            bundle = bundle ?: Bundle(),
            onNotAuthenticated = onNotAuthenticated,
            onPluginUpdateRequired = onInstallRequired
        )
    }
}
