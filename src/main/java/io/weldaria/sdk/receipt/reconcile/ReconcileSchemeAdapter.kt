/*
 * Supplies one RecyclerView row per reconciliation scheme on the receipt. Each row shows the
 * scheme's English and Arabic label. It then shows either the point-of-sale counts beside the host
 * totals or a no-data layout, depending on the point-of-sale total count.
 */
package io.weldaria.sdk.receipt.reconcile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.weldaria.sdk.data.models.ReconciliationSchemes
import io.weldaria.sdk.databinding.LayoutCardSchemeDetailsBinding

internal class ReconcileSchemeAdapter(private val schemesList: List<ReconciliationSchemes>) :
    RecyclerView.Adapter<ReconcileSchemeAdapter.ReconciliationViewHolder>() {

    inner class ReconciliationViewHolder(val binding: LayoutCardSchemeDetailsBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(scheme: ReconciliationSchemes) {
            binding.schemeTextEn.text = scheme.name.label.english
            binding.schemeTextAr.text = scheme.name.label.arabic

            // Both layouts' visibility is set on every bind because holders are reused; a zero
            // total count shows only the no-data layout, even if host totals exist.
            if (scheme.pos.total.count != 0) {
                binding.availableDataLayout.visibility = View.VISIBLE
                binding.noDataLayout.visibility = View.GONE

                // Point-of-sale figures are Int counts turned into text, while host figures are
                // set as the strings they already are.
                binding.debitPos.text = scheme.pos.debit.count.toString()
                binding.creditPos.text = scheme.pos.credit.count.toString()

                binding.debitHost.text = scheme.host.debit.total
                binding.creditHost.text = scheme.host.credit.total

                binding.totalPos.text = scheme.pos.total.count.toString()
                binding.totalHost.text = scheme.host.total.total
            } else {
                binding.availableDataLayout.visibility = View.GONE
                binding.noDataLayout.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ReconciliationViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // that layout params resolve against it.
        val binding = LayoutCardSchemeDetailsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ReconciliationViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return schemesList.size
    }

    override fun onBindViewHolder(holder: ReconciliationViewHolder, position: Int) {
        holder.bind(schemesList[position])
    }
}
