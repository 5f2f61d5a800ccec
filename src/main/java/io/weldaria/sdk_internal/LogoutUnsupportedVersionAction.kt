/*
 * Reports a logout failure from a coroutine: execute switches to Dispatchers.Main and delegates to
 * LogoutFailureNotifier, suspending until its callback returns.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.LogoutListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LogoutUnsupportedVersionAction(
    private val listener: LogoutListener
) {
    suspend fun execute() {
        // Listener callbacks are delivered on the main thread
        withContext(Dispatchers.Main) {
            LogoutFailureNotifier(listener).report()
        }
    }
}
