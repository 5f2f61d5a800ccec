package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

/**
 * Handles transaction list requests when installation is required.
 * 
 * This class encapsulates the installation check and retry logic for transaction list
 * requests.
 */
internal class InstallRequiredTransactionListHandler(
    private val base: WeldaRiaLogicBase,
    private val page: Int,
    private val pageSize: Int,
    private val startDate: LocalDateTime?,
    private val endDate: LocalDateTime?,
    private val customerReferenceNumber: String?,
    private val listener: GetTransactionPageListener
) {
    /**
     * Executes the installation check and retry logic.
     * 
     * Checks if installation is complete and either retries the request or returns an error.
     */
    suspend operator fun invoke() {
        // Only a successful install() leads to a retry. The retry reuses the same page, page size,
        // date range and reference number, and reports to the same listener.
        if (base.install()) {
            base.getTransactionsList(
                page = page,
                pageSize = pageSize,
                startDate = startDate,
                endDate = endDate,
                customerReferenceNumber = customerReferenceNumber,
                listener = listener
            )
        } else {
            // Otherwise no retry is made, and the listener receives a single NOT_INSTALLED status
            // instead of a page.
            listener.onFailure(
                GetDataFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED))
            )
        }
    }
}
