/*
 * Reports an unsupported SDK version after switching to Dispatchers.Main, so the listener is
 * called on the main thread.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.RefundListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refundUnsupportedVersion(
    listener: RefundListener
) {
    withContext(Dispatchers.Main) {
        reportUnsupportedVersion(listener)
    }
}
