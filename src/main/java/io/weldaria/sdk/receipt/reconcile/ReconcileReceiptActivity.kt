/*
 * Renders a reconciliation receipt into a bitmap through a short-lived activity. linkToBitmap
 * parks the receipt and callback in a companion map under a fresh number, then starts the activity
 * with that number, the font size and the width. onCreate takes the entry, fills the layout, draws
 * the root view at that width, hands the bitmap to the callback and finishes. If the activity is
 * destroyed with the callback still set, the callback gets null.
 */
package io.weldaria.sdk.receipt.reconcile

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.databinding.ActivityReconciliationReceiptBinding
import io.weldaria.sdk.utils.listeners.BitmapListener
import io.weldaria.sdk.utils.setFont
import kotlinx.coroutines.launch

internal class ReconcileReceiptActivity : AppCompatActivity() {

    lateinit var binding: ActivityReconciliationReceiptBinding

    private var reconciliationReceipt: ReconciliationReceipt? = null
    /**
     * Stays a no-op until onCreate finds this launch's entry.
     */
    private var action: ((Bitmap?) -> Unit) = {}

    companion object {
        /**
         * Each launch's receipt and callback, kept under the number that its intent carries until
         * its activity takes them. Font size and width ride on the intent.
         */
        private val requests = mutableMapOf<Int, Pair<ReconciliationReceipt, (Bitmap?) -> Unit>>()
        /**
         * Pre-incremented before use, so the first key is 1 and the default 0 that onCreate falls
         * back to never matches.
         */
        private var lastRequest = 0
        /**
         * Shared across launches: a null width reuses the last width passed, or 384 if none was.
         */
        private var receiptWidth = 384

        fun linkToBitmap(
            context: Context,
            reconciliationReceipt: ReconciliationReceipt,
            receiptWidth: Int?,
            listener: BitmapListener,
            fontSize: Int,
        ) {
            requests[++lastRequest] = reconciliationReceipt to { bitmap ->
                listener.result(bitmap)
            }
            if (receiptWidth != null) this.receiptWidth = receiptWidth
            Intent(context, ReconcileReceiptActivity::class.java).let {
                it.putExtra("request", lastRequest)
                it.putExtra("fontSize", fontSize)
                it.putExtra("receiptWidth", this.receiptWidth)
                // Lets any context start the activity, including one that is not itself an
                // activity.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate: API 26 gets NOSENSOR, every other level gets LOCKED.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
        super.onCreate(savedInstanceState)
        binding = ActivityReconciliationReceiptBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.setFont(intent.getIntExtra("fontSize", 1))
        // remove consumes the entry, so it is taken only once; with no entry the receipt stays
        // null and an unfilled layout is still drawn and passed to the no-op action.
        requests.remove(intent.getIntExtra("request", 0))?.let { (receipt, action) ->
            reconciliationReceipt = receipt
            this.action = action
        }

        reconciliationReceipt?.let {
            fillReceipt(it)

            with(binding.merchantInfo) {
                merchantNameAr.text = it.merchant.name.arabic
                merchantNameEn.text = it.merchant.name.english
                merchantAddressAr.text = it.merchant.address.arabic
                merchantAddressEn.text = it.merchant.address.english
            }
        }

        val bitmap = getBitmapFromView(binding.root)

        action(bitmap)
        // Cleared so that the action(null) call in onDestroy does not reach the caller again after
        // it has the bitmap.
        action = {}
        finish()
    }

    private fun fillReceipt(receipt: ReconciliationReceipt) {
        binding.startDate.text = receipt.date
        binding.startTime.text = receipt.time

        binding.merchantId.text = receipt.merchant.id

        binding.terminalId.text = receipt.tid

        binding.merchantCategoryCode.text = receipt.merchant.category_code
        binding.systemTraceAuditNumber.text = receipt.system_trace_audit_number
        binding.posSoftwareVersionNumber.text = receipt.pos_software_version_number

        // lifecycleScope dispatches on Main.immediate, so from onCreate the adapter is attached at
        // once, before the view is measured.
        lifecycleScope.launch {
            val adapter = ReconcileSchemeAdapter(receipt.schemes)
            binding.layoutReconcileContent.rvCardScheme.adapter = adapter
            }

        // The transaction-message section's contactless block, star rows and merchant messages are
        // hidden on this receipt.
        binding.receiptTransactionMessage.contactless.contactlessLayout.visibility = View.GONE
        binding.receiptTransactionMessage.textviewStarsFirst.visibility = View.GONE
        binding.receiptTransactionMessage.textviewStarsTwo.visibility = View.GONE
        binding.receiptTransactionMessage.firstMerchantMessageEn.visibility = View.GONE
        binding.receiptTransactionMessage.firstMerchantMessageAr.visibility = View.GONE
        binding.receiptTransactionMessage.secondMerchantMessageAr.visibility = View.GONE
        binding.receiptTransactionMessage.secondMerchantMessageEn.visibility = View.GONE

    }

    private fun getBitmapFromView(view: View): Bitmap {
        // Width is exact, height unspecified so the view takes its full content height; e.g. width
        // 384 with content 1200 px tall gives a 384×1200 ARGB_8888 bitmap.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(intent.getIntExtra("receiptWidth", receiptWidth), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val bitmap = Bitmap.createBitmap(
            view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        val paint = Paint()
        canvas.drawBitmap(bitmap, 0f, bitmap.height.toFloat(), paint)
        view.draw(canvas)
        return bitmap
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reaches the caller only if onCreate did not deliver a bitmap.
        action(null)
    }
}
