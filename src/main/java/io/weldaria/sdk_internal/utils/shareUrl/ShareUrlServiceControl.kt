package io.weldaria.sdk_internal.utils.shareUrl

import android.content.Context
import android.content.pm.PackageManager
import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener

/**
 * Shares [url] over NFC through [ShareUrlService] for [timeout] ms (null: until
 * [stopShareUrlService]). [listener] hears onFailure instead, and an ongoing share goes on, when
 * [url] is blank or the device has no NFC host card emulation.
 */
internal fun startShareUrlService(
    context: Context,
    url: String,
    timeout: Long?,
    listener: ShareUrlServiceListener
) {
    val packageManager = context.packageManager
    when {
        url.isBlank() -> listener.onFailure("The url to share is blank")
        !packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) ||
            !packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION) ->
            listener.onFailure("This device has no NFC host card emulation")
        else -> ShareUrlService.start(url, timeout, listener)
    }
}

/** Stops the current share, whose listener hears onStopped; does nothing when none runs. */
@Suppress("UNUSED_PARAMETER")
internal fun stopShareUrlService(context: Context) {
    ShareUrlService.stop()
}
