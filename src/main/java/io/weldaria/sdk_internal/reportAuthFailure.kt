/*
 * Wraps a login error message in an AuthenticationFailed refund failure and passes it to the
 * listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.listeners.RefundListener

internal fun reportAuthFailure(
    listener: RefundListener,
    message: String
) {
    listener.onRefundFailed(
        RefundFailure.AuthenticationFailed(message)
    )
}
