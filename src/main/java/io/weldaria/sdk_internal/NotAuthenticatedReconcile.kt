/*
 * Recovers a reconciliation lookup rejected for missing authentication. It logs in through the
 * shared base and repeats the same lookup only on success.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconcileListener

internal class NotAuthenticatedReconcile(
    private val base: WeldaRiaLogicBase,
    private val reconciliationUuid: String,
    private val enableReceiptUi: Boolean,
    private val finishTimeOut: Long,
    private val listener: GetReconcileListener,
) {
    /**
     * Every login outcome ends at the same listener. Status failures and authentication failures
     * are wrapped in distinct GetDataFailure types.
     */
    suspend fun run() {
        // Log in, then retry the request
        base.login(
            30L,
            true,
            {
                // The retry reuses the original uuid, receipt flag and timeout.
                base.getReconciliationByUuid(reconciliationUuid, enableReceiptUi, finishTimeOut, listener)
            },
            { status ->
                listener.onFailure(GetDataFailure.InvalidStatus(status))
            },
            { authFailure ->
                listener.onFailure(GetDataFailure.AuthenticationFailed(authFailure))
            },
        )
    }
}
