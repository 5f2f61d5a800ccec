/*
 * Reports failed authentication to the session listener, passing the optional message, possibly
 * null, inside AuthenticationFailed.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.listeners.SessionListener

class SessionAuthenticationFailureHandler(
    private val listener: SessionListener
) {
    suspend fun handle(message: String?) {
        listener.onSessionFailed(SessionFailure.AuthenticationFailed(message))
    }
}
