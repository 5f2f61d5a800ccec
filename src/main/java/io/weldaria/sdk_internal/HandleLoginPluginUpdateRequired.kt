/*
 * Recovers from a login that needs a plugin update by running base.install() first. Only when
 * install returns true is login retried, with the same timeout, dismiss flag and callbacks.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.StatusCheckError

internal suspend fun handleLoginPluginUpdateRequired(
    base: WeldaRiaLogicBase,
    finishTimeOut: Long,
    enableUiDismiss: Boolean,
    onSuccess: suspend () -> Unit,
    onInvalidStatus: suspend (List<StatusCheckError>) -> Unit,
    onError: suspend (message: String) -> Unit,
) {
    if (base.install()) {
        base.login(
            finishTimeOut = finishTimeOut,
            enableUiDismiss = enableUiDismiss,
            onSuccess = onSuccess,
            onInvalidStatus = onInvalidStatus,
            onError = onError,
        )
    } else {
        // A false install result is reported as NOT_INSTALLED through onInvalidStatus, and onError
        // is not called on this path.
        onInvalidStatus(listOf(StatusCheckError.NOT_INSTALLED))
    }
}
