/*
 * Tries install first. Only when install returns true does it continue into reconcile with the
 * same arguments. Otherwise the reconcile fails with NOT_INSTALLED.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReconcileListener
import java.util.UUID

internal suspend fun WeldaRiaLogicBase.reconcileOnInstallRequired(reconcileId: UUID, enableReceiptUi: Boolean, enableUiDismiss: Boolean, adminPin: String?, finishTimeOut: Long, listener: ReconcileListener) {
    if(install()) {
        reconcile(reconcileId, enableReceiptUi, enableUiDismiss, adminPin, finishTimeOut, listener)
    } else {
        // NOT_INSTALLED is the only status reported when install returns false.
        listener.onReconcileFailed( ReconcileFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
    }
}
