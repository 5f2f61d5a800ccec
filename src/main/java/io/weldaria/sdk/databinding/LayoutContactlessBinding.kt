package io.weldaria.sdk.databinding

import android.view.View
import android.widget.LinearLayout

/**
 * The views of layout_contactless.xml. Its root has the id contactlessLayout in the layout, but
 * an <include> with its own id replaces that id, so the root is taken as given.
 */
internal class LayoutContactlessBinding private constructor(val contactlessLayout: LinearLayout) {
    companion object {
        /** Binds an already inflated layout_contactless, given its root. */
        fun bind(root: View) = LayoutContactlessBinding(root as LinearLayout)
    }
}
