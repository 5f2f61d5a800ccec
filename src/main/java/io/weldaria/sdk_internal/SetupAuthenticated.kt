package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.listeners.SetupListener

/**
 * Logs in once the plugin is installed; a status failure or a login error ends setup with the
 * list or the message.
 */
internal suspend fun WeldaRiaLogicBase.setupAuthenticated(
    enableUiDismiss: Boolean,
    setupListener: SetupListener
) {
    login(
        enableUiDismiss = enableUiDismiss,
        onSuccess = { setupAuthenticatedCompleted(setupListener) },
        onInvalidStatus = { setupListener.onSetupFailed(SetupFailure.InvalidStatus(it)) },
        onError = { setupListener.onSetupFailed(SetupFailure.AuthenticationFailed(it)) }
    )
}
