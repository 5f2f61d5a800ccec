/*
 * Retries logout only after base.install() returns true, reusing the caller's dismiss flag and
 * listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.listeners.LogoutListener

internal suspend fun handleLogoutInstallRequired(
    base: WeldaRiaLogicBase,
    enableUiDismiss: Boolean,
    listener: LogoutListener,
) {
    if (base.install()) {
        base.logout(
            enableUiDismiss = enableUiDismiss,
            listener = listener,
        )
    } else {
        // When install fails, the listener gets LogoutFailure.NotInstalled and no logout is
        // attempted.
        listener.onLogoutFailed(failure = LogoutFailure.NotInstalled)
    }
}
