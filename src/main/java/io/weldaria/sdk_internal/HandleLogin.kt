/*
 * Adapts the login entry point to handleLoginResponse by passing the bundle and all four suspend
 * callbacks through unchanged.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.enums.StatusCheckError

internal suspend fun handleLogin(
    bundle: Bundle,
    onSuccessLoginReturnUuid: suspend (uuid: String?, message: String) -> Unit,
    onInvalidStatus: suspend (List<StatusCheckError>) -> Unit,
    onError: suspend (message: String) -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) {
    // The caller's success callback becomes onSuccess here, and it receives a nullable uuid along
    // with a message string.
    handleLoginResponse(
        bundle = bundle,
        onSuccess = onSuccessLoginReturnUuid,
        onInvalidStatus = onInvalidStatus,
        onError = onError,
        onPluginUpdateRequired = onPluginUpdateRequired,
    )
}
