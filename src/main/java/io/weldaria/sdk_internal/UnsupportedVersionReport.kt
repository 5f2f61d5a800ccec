package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports an unsupported SDK version for transaction lookup.
 *
 * This function switches to the main dispatcher and notifies
 * the listener that the SDK version is not supported.
 *
 * @param listener The GetTransactionListener to notify of the version issue
 */
internal suspend fun reportUnsupportedVersion(listener: GetTransactionListener) {
    // onFailure always runs on the main dispatcher, so listener UI code can run directly; the
    // caller's dispatcher resumes afterwards.
    withContext(Dispatchers.Main) {
        listener.onFailure(GetDataFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)))
    }
}
