/*
 * Forwards a reconciliation page result bundle, the listener and both recovery callbacks to
 * handleGetReconciliationListPageResponse unchanged, so callers have a single entry point for
 * results.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

internal suspend fun handleReconciliationListPageResult(
    listener: GetReconciliationPageListener,
    resultData: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit
) {
    handleGetReconciliationListPageResponse(
        listener,
        resultData,
        onNotAuthenticated,
        onInstallRequired
    )
}
