package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionListener

/**
 * Handles the case when authentication is required before attempting to retrieve transactions.
 *
 * This function:
 * 1. Initiates the login process with a timeout of 30
 * 2. If login is successful, retries the get transaction operation automatically
 * 3. Handles login failures and reports appropriate errors
 *
 * @param base The WeldaRiaLogicBase instance to use for authentication and retry
 * @param transactionUuid The UUID to get the specific transaction
 * @param enableReceiptUi Whether to enable the receipt UI
 * @param finishTimeOut Timeout for the finish transaction process
 * @param listener The GetTransactionListener to notify of results
 */
internal suspend fun loginAndRetryTransaction(
    base: WeldaRiaLogicBase,
    transactionUuid: String,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: GetTransactionListener,
) {
    // Login uses a fixed timeout of 30 and a true flag. The three lambdas handle, in order,
    // success, status failure and authentication failure.
    base.login(
        30L,
        true,
        {
            // On success, the same lookup is repeated with the original arguments.
            base.getTransactionByUuid(
                transactionUuid,
                enableReceiptUi,
                finishTimeOut,
                listener,
            )
        },
        {
            // Status errors from login reach the listener as InvalidStatus, keeping the list login
            // produced.
            listener.onFailure(GetDataFailure.InvalidStatus(it))
        },
        {
            listener.onFailure(GetDataFailure.AuthenticationFailed(it))
        },
    )
}
