/*
 * Delivers the unsupported SDK version failure on the main dispatcher, suspending the caller until
 * the listener call returns.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun notifyUnsupportedVersionOnMain(listener: GetReconciliationPageListener) {
    withContext(Dispatchers.Main) {
        notifyUnsupportedSdkVersion(listener)
    }
}
