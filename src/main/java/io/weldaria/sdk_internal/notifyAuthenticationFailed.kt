/*
 * Reports a failed login to the listener as an AuthenticationFailed failure carrying the given
 * message.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

internal suspend fun notifyAuthenticationFailed(
    listener: GetReconciliationPageListener,
    message: String
) {
    listener.onFailure(GetDataFailure.AuthenticationFailed(message))
}
