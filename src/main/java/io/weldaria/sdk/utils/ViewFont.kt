package io.weldaria.sdk.utils

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Each font-size step above 1 adds this fraction of the laid-out text size. */
private const val FONT_STEP = 0.25f

/**
 * Scales the text of this view and of every TextView under it to the receipt's font size
 * [fontSize]: 1 keeps the sizes as laid out and each step above 1 adds a quarter, so at 3 a 14sp
 * text is drawn at 21sp. Sizes below 1 count as 1. A RecyclerView's rows are scaled as they are
 * attached, since a receipt's rows are only made when it is measured.
 */
fun View.setFont(fontSize: Int) {
    val scale = 1 + FONT_STEP * (fontSize.coerceAtLeast(1) - 1)
    if (this is TextView) setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale)
    if (this is RecyclerView) {
        addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) = view.setFont(fontSize)
            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).setFont(fontSize)
}
