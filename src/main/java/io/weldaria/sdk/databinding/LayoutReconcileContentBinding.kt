package io.weldaria.sdk.databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.weldaria.sdk.R

/**
 * The views of layout_reconcile_content.xml: the list of card schemes, whose
 * LinearLayoutManager is set in the layout.
 */
internal class LayoutReconcileContentBinding private constructor(root: View) {
    val rvCardScheme: RecyclerView = root.requireView(R.id.rvCardScheme)

    companion object {
        /** Binds an already inflated layout_reconcile_content, given its root. */
        fun bind(root: View) = LayoutReconcileContentBinding(root)
    }
}
