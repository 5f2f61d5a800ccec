/*
 * Reports an UNSUPPORTED_SDK_VERSION status to a session listener as an InvalidStatus failure.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.CheckSessionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleUnsupportedVersion(listener: CheckSessionListener) {
    // Switches to the main dispatcher so the listener runs on the main thread, whatever the
    // caller's coroutine context.
    withContext(Dispatchers.Main) {
        listener.onSessionFailed(
            SessionFailure.InvalidStatus(invalidStatusCodes = listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)),
        )
    }
}
