/*
 * Tries install() first and fetches the reconciliation page only when it returns true.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import java.time.LocalDateTime

internal suspend fun WeldaRiaLogicBase.installThenGetReconciliationListPage(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    listener: GetReconciliationPageListener
) {
    if (install()) {
        getReconciliationListPage(page, pageSize, startDate, endDate, listener)
    } else {
        // A false install() result becomes an InvalidStatus failure listing only NOT_INSTALLED,
        // and no fetch is attempted.
        listener.onFailure(GetDataFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
    }
}
