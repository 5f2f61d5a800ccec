/*
 * Passes a check-session result bundle and its listener, unchanged, to handleCheckSessionResponse.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.CheckSessionListener

internal suspend fun handleCheckSession(bundle: Bundle, listener: CheckSessionListener) {
    handleCheckSessionResponse(bundle, listener)
}
