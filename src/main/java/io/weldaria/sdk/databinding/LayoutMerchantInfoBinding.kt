package io.weldaria.sdk.databinding

import android.view.View
import android.widget.TextView
import io.weldaria.sdk.R

/**
 * The views of layout_merchant_info.xml: the merchant's name and address in Arabic and English.
 */
internal class LayoutMerchantInfoBinding private constructor(root: View) {
    val merchantNameAr: TextView = root.requireView(R.id.merchantNameAr)
    val merchantNameEn: TextView = root.requireView(R.id.merchantNameEn)
    val merchantAddressAr: TextView = root.requireView(R.id.merchantAddressAr)
    val merchantAddressEn: TextView = root.requireView(R.id.merchantAddressEn)

    companion object {
        /** Binds an already inflated layout_merchant_info, given its root. */
        fun bind(root: View) = LayoutMerchantInfoBinding(root)
    }
}
