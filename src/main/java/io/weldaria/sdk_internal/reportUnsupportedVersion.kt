/*
 * Fails the refund with an InvalidStatus holding only UNSUPPORTED_SDK_VERSION, calling the
 * listener on whatever thread invokes this function.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.RefundListener

internal fun reportUnsupportedVersion(listener: RefundListener) {
    listener.onRefundFailed(
        RefundFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION))
    )
}
