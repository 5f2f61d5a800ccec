/*
 * Hands the status-check errors to the listener as one InvalidStatus refund failure, passing the
 * list as given even when it is empty.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.RefundListener

internal fun reportInvalidStatus(
    listener: RefundListener,
    list: List<StatusCheckError>
) {
    listener.onRefundFailed(
        RefundFailure.InvalidStatus(list)
    )
}
