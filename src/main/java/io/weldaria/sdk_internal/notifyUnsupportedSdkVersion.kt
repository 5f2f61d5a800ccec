/*
 * Reports an unsupported SDK version as an InvalidStatus failure whose list holds only
 * UNSUPPORTED_SDK_VERSION, the same shape used for NOT_INSTALLED.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

internal suspend fun notifyUnsupportedSdkVersion(listener: GetReconciliationPageListener) {
    listener.onFailure(
        GetDataFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION))
    )
}
