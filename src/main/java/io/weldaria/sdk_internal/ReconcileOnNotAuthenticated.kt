/*
 * Logs in before reconciling. On success, login runs reconcile with the original arguments.
 * Login's invalid-status outcome is passed to the listener as InvalidStatus, and its error outcome
 * as AuthenticationFailed.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.listeners.ReconcileListener
import java.util.UUID

/**
 * enableUiDismiss is used twice: for the login UI and again for the reconcile that follows.
 */
internal suspend fun WeldaRiaLogicBase.reconcileOnNotAuthenticated(enableUiDismiss: Boolean, reconcileId: UUID, enableReceiptUi: Boolean, adminPin: String?, finishTimeOut: Long, listener: ReconcileListener) {
    // the leading Long parameter of login keeps its default value
    login(
        enableUiDismiss = enableUiDismiss,
        onSuccess = {this.reconcile(reconcileId, enableReceiptUi, enableUiDismiss, adminPin, finishTimeOut, listener)},
        onInvalidStatus = {listener.onReconcileFailed( ReconcileFailure.InvalidStatus(it))},
        onError = {listener.onReconcileFailed( ReconcileFailure.AuthenticationFailed(it))}
    )
}
