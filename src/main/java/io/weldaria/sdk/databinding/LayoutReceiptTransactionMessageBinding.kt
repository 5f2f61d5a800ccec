package io.weldaria.sdk.databinding

import android.view.View
import android.widget.TextView
import io.weldaria.sdk.R

/**
 * The views of layout_receipt_transaction_message.xml: the contactless mark, two lines of stars
 * and the merchant's messages.
 */
internal class LayoutReceiptTransactionMessageBinding private constructor(root: View) {
    val contactless = LayoutContactlessBinding.bind(root.requireView(R.id.contactless))
    val textviewStarsFirst: TextView = root.requireView(R.id.textviewStarsFirst)
    val textviewStarsTwo: TextView = root.requireView(R.id.textviewStarsTwo)
    val firstMerchantMessageEn: TextView = root.requireView(R.id.firstMerchantMessageEn)
    val firstMerchantMessageAr: TextView = root.requireView(R.id.firstMerchantMessageAr)
    val secondMerchantMessageAr: TextView = root.requireView(R.id.secondMerchantMessageAr)
    val secondMerchantMessageEn: TextView = root.requireView(R.id.secondMerchantMessageEn)

    companion object {
        /** Binds an already inflated layout_receipt_transaction_message, given its root. */
        fun bind(root: View) = LayoutReceiptTransactionMessageBinding(root)
    }
}
