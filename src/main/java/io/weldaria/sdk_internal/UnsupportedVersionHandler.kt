/*
 * Reports an unsupported SDK version to the transaction page listener as an InvalidStatus failure
 * holding the single error UNSUPPORTED_SDK_VERSION.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UnsupportedVersionHandler(
    private val listener: GetTransactionPageListener
) {
    suspend operator fun invoke() {
        // Switches to the main dispatcher so the listener callback runs there, whatever coroutine
        // context the caller uses.
        withContext(Dispatchers.Main) {
            listener.onFailure(
                GetDataFailure.InvalidStatus(
                    listOf(
                        StatusCheckError.UNSUPPORTED_SDK_VERSION
                    )
                )
            )
        }
    }
}
