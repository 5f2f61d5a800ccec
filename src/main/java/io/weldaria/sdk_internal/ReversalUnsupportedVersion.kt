/*
 * Reports a reversal failure because the SDK version is unsupported.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReversalListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reversalUnsupportedVersion(
    listener: ReversalListener
) = withContext(Dispatchers.Main) {
    // Runs on the Main dispatcher, so this function suspends until the listener callback has run
    // there.
    listener.onReversalFailed(ReversalFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)))
}
