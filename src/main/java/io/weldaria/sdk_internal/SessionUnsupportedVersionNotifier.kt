/*
 * Reports an unsupported SDK version to the session listener as an InvalidStatus failure whose
 * list holds only UNSUPPORTED_SDK_VERSION.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.SessionListener

class SessionUnsupportedVersionNotifier(
    private val listener: SessionListener
) {
    suspend fun report() {
        listener.onSessionFailed(SessionFailure.InvalidStatus(
            listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)))
    }
}
