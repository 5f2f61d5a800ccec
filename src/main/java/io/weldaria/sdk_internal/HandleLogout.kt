/*
 * Logout entry point that hands the result bundle, a plain non-suspending success callback and the
 * listener to handleLogoutResponse.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.LogoutListener

internal suspend fun handleLogout(
    bundle: Bundle,
    onSuccess: () -> Unit,
    listener: LogoutListener,
) {
    // Forwards to handleLogoutResponse unchanged.
    handleLogoutResponse(
        onSuccess = onSuccess,
        bundle = bundle,
        listener = listener,
    )
}
