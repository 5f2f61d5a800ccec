package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetTransactionListener

/**
 * Handles the bundled response containing transaction data for get transaction operations.
 *
 * The response bundle is passed on to [handleGetTransactionByUuidResponse], which reports
 * the result to the listener or runs the given recovery callbacks.
 *
 * @param listener The GetTransactionListener to report results to
 * @param bundle The bundle containing the transaction response data
 * @param onNotAuthenticated Invoked when the response requires authentication
 * @param onInstallRequired Invoked when the response requires an install
 */
internal suspend fun onTransactionBundle(
    listener: GetTransactionListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit,
) {
    // Decoding and dispatch of the response are delegated, and both recovery callbacks are passed
    // through as they are, so the caller decides how login and install are performed.
    handleGetTransactionByUuidResponse(listener, bundle, onNotAuthenticated, onInstallRequired)
}
