/*
 * Reports an unsupported-version outcome to a session listener, switching to the main dispatcher
 * before the notifier runs.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.SessionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WeldaRiaLogicBase.paymentSessionOnUnsupportedVersion(listener: SessionListener){
    withContext(Dispatchers.Main) {
        SessionUnsupportedVersionNotifier(listener = listener).report()
    }
}
