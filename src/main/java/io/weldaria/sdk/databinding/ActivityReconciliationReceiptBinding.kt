package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import io.weldaria.sdk.R

/**
 * The views of activity_reconciliation_receipt.xml, written by hand in the shape of a generated
 * view binding. Each included layout is bound through the id of its <include>.
 */
internal class ActivityReconciliationReceiptBinding private constructor(val root: LinearLayout) {
    val startDate: TextView = root.requireView(R.id.startDate)
    val startTime: TextView = root.requireView(R.id.startTime)
    val merchantId: TextView = root.requireView(R.id.merchantId)
    val terminalId: TextView = root.requireView(R.id.terminalId)
    val merchantCategoryCode: TextView = root.requireView(R.id.merchantCategoryCode)
    val systemTraceAuditNumber: TextView = root.requireView(R.id.systemTraceAuditNumber)
    val posSoftwareVersionNumber: TextView = root.requireView(R.id.posSoftwareVersionNumber)
    val merchantInfo = LayoutMerchantInfoBinding.bind(root.requireView(R.id.merchantInfo))
    val layoutReconcileContent =
        LayoutReconcileContentBinding.bind(root.requireView(R.id.layoutReconcileContent))
    val receiptTransactionMessage =
        LayoutReceiptTransactionMessageBinding.bind(root.requireView(R.id.receiptTransactionMessage))

    companion object {
        /** Inflates the layout without a parent; the activity sets [root] as its content view. */
        fun inflate(inflater: LayoutInflater) = ActivityReconciliationReceiptBinding(
            inflater.inflate(R.layout.activity_reconciliation_receipt, null, false) as LinearLayout
        )
    }
}
