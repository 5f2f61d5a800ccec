package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionListener

/**
 * Handles the case when the SDK needs to be installed
 * before attempting to retrieve transaction.
 * this can be done by invoking the `install` method
 *
 * @param base The WeldaRiaLogicBase instance to use
 * @param transactionUuid The UUID to get the specific transaction
 * @param enableReceiptUi Whether to enable the receipt UI
 * @param finishTimeOut Timeout for the finish transaction process
 * @param listener The GetTransactionListener to notify of results
 */
internal suspend fun installThenGetTransaction(
    base: WeldaRiaLogicBase,
    transactionUuid: String,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: GetTransactionListener,
) {
    // If install() returns false, the lookup is never attempted.
    if (base.install()) {
        // After a successful install, the lookup is repeated once with the caller's original
        // arguments.
        base.getTransactionByUuid(
            transactionUuid,
            enableReceiptUi,
            finishTimeOut,
            listener,
        )
    } else {
        // A failed install is reported as InvalidStatus carrying only NOT_INSTALLED.
        listener.onFailure(GetDataFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
    }
}
