package io.weldaria.sdk.receipt.reconcile

import android.content.Context
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.utils.listeners.BitmapListener

/**
 * Draws this reconciliation receipt as an image and hands it to [listener], or null if the
 * drawing activity was destroyed before drawing. The receipt is [receiptWidth] pixels wide (null
 * keeps the width of the previous call, 384 at first) and as tall as its content, with text
 * scaled by [fontSize] (1 keeps the laid-out sizes). It starts a short-lived activity from
 * [context], which draws off-screen and closes itself; the listener is called on the main thread.
 */
fun ReconciliationReceipt.toBitmap(
    context: Context,
    listener: BitmapListener,
    receiptWidth: Int? = null,
    fontSize: Int = 1,
) = ReconcileReceiptActivity.linkToBitmap(context, this, receiptWidth, listener, fontSize)
