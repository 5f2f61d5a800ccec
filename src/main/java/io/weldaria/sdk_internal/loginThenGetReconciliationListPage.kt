/*
 * Logs in and then fetches a reconciliation page. A successful login triggers the fetch, while
 * invalid statuses and login errors are sent to the listener as failures.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import java.time.LocalDateTime

/**
 * Nothing reaches the listener directly here; each outcome arrives through one of the three
 * callbacks passed to login.
 */
internal suspend fun WeldaRiaLogicBase.loginThenGetReconciliationListPage(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    listener: GetReconciliationPageListener
) {
    // The first login parameter is left at its default value
    login(
        enableUiDismiss = true,
        onSuccess = {
            getReconciliationListPageAfterLogin(page, pageSize, startDate, endDate, listener)
        },
        onInvalidStatus = { statusCheckErrors ->
            notifyInvalidStatuses(listener, statusCheckErrors)
        },
        onError = { message ->
            notifyAuthenticationFailed(listener, message)
        }
    )
}
