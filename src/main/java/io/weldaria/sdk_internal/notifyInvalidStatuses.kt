/*
 * Wraps the given status-check errors in one InvalidStatus failure for the listener, so even an
 * empty list still produces a failure.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

internal suspend fun notifyInvalidStatuses(
    listener: GetReconciliationPageListener,
    errors: List<StatusCheckError>
) {
    listener.onFailure(GetDataFailure.InvalidStatus(errors))
}
