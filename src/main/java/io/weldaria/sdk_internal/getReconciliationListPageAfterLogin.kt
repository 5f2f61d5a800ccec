/*
 * Runs the reconciliation page fetch after a successful login, passing page, size and the optional
 * date bounds to getReconciliationListPage unchanged.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import java.time.LocalDateTime

internal suspend fun WeldaRiaLogicBase.getReconciliationListPageAfterLogin(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    listener: GetReconciliationPageListener
) {
    getReconciliationListPage(page, pageSize, startDate, endDate, listener)
}
