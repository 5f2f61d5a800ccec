/*
 * Turns a list of status-check errors into an InvalidStatus session failure for the listener,
 * passing the list through unchanged even when it is empty.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.SessionListener

class SessionInvalidStatusHandler(
    private val listener: SessionListener
) {
    suspend fun handle(reasons: List<StatusCheckError>) {
        listener.onSessionFailed(SessionFailure.InvalidStatus(reasons))
    }
}
