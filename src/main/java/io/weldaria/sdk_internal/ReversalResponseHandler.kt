/*
 * Passes a reversal response bundle and both recovery callbacks unchanged to
 * handleReverseResponse, and returns its result.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.ReversalListener

internal suspend fun reversalResponseHandler(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit,
    listener: ReversalListener
) = handleReverseResponse(bundle, onNotAuthenticated, onInstallRequired, listener)
