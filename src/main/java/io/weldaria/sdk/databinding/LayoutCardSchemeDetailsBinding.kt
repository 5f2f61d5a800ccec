package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import io.weldaria.sdk.R

/**
 * The views of layout_card_scheme_details.xml, one card scheme of a reconciliation receipt: its
 * name, then either the table of POS counts and host totals or the no-data text.
 */
internal class LayoutCardSchemeDetailsBinding private constructor(val root: LinearLayout) {
    val schemeTextEn: TextView = root.requireView(R.id.schemeTextEn)
    val schemeTextAr: TextView = root.requireView(R.id.schemeTextAr)
    val availableDataLayout: LinearLayout = root.requireView(R.id.availableDataLayout)
    val noDataLayout: LinearLayout = root.requireView(R.id.noDataLayout)
    val debitPos: TextView = root.requireView(R.id.debitPos)
    val creditPos: TextView = root.requireView(R.id.creditPos)
    val debitHost: TextView = root.requireView(R.id.debitHost)
    val creditHost: TextView = root.requireView(R.id.creditHost)
    val totalPos: TextView = root.requireView(R.id.totalPos)
    val totalHost: TextView = root.requireView(R.id.totalHost)

    companion object {
        /** Inflates the layout with [parent]'s layout params, attached to it if [attachToParent]. */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            LayoutCardSchemeDetailsBinding(
                inflater.inflate(R.layout.layout_card_scheme_details, parent, false) as LinearLayout
            ).also { if (attachToParent) parent?.addView(it.root) }
    }
}
