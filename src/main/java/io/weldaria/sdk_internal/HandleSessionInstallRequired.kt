/*
 * Retries the session check through base.getUserSession once base.install() succeeds, so the same
 * listener receives the final result.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.CheckSessionListener

internal suspend fun handleSessionInstallRequired(
    base: WeldaRiaLogicBase,
    listener: CheckSessionListener,
) {
    if (base.install()) {
        base.getUserSession(listener = listener)
    } else {
        // A failed install is reported as an InvalidStatus failure that carries the single code
        // NOT_INSTALLED.
        listener.onSessionFailed(
            SessionFailure.InvalidStatus(invalidStatusCodes = listOf(StatusCheckError.NOT_INSTALLED)),
        )
    }
}
