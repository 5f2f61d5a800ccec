package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

/**
 * Handles transaction list requests when the user is not authenticated.
 * 
 * This class encapsulates the login logic for transaction list requests.
 */
internal class NotAuthenticatedTransactionListHandler(
    private val base: WeldaRiaLogicBase,
    private val page: Int,
    private val pageSize: Int,
    private val startDate: LocalDateTime?,
    private val endDate: LocalDateTime?,
    private val customerReferenceNumber: String?,
    private val listener: GetTransactionPageListener
) {
    /**
     * Executes the login logic and retries the transaction list request if successful.
     * 
     * This method attempts to authenticate the user and then retry the transaction list
     * request with the same parameters.
     */
    suspend operator fun invoke() {
        // A single login attempt is made per call, with UI dismiss on. On success the original
        // request is repeated unchanged with the captured parameters. Either failure goes to the
        // listener as a GetDataFailure and is not retried, so the caller receives the same failure
        // type as a data request.
        base.login(
            enableUiDismiss = true,
            onSuccess = {
                // Login successful, retry the transaction list request
                base.getTransactionsList(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    customerReferenceNumber = customerReferenceNumber,
                    listener = listener
                )
            },
            onInvalidStatus = { failures ->
                // Login failed due to invalid status
                listener.onFailure(GetDataFailure.InvalidStatus(failures))
            },
            onError = { message ->
                // Login failed due to authentication error
                listener.onFailure(GetDataFailure.AuthenticationFailed(message))
            }
        )
    }
}
