/*
 * Tells the logout listener that logout failed, always with the GeneralFailure reason.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.listeners.LogoutListener

class LogoutFailureNotifier(
    private val listener: LogoutListener
) {
    fun report() {
        listener.onLogoutFailed(LogoutFailure.GeneralFailure)
    }
}
