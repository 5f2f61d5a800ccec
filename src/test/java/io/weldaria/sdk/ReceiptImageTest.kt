package io.weldaria.sdk

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import io.weldaria.sdk.data.models.Label
import io.weldaria.sdk.data.models.ReconciliationMerchant
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.ReconciliationSchemes
import io.weldaria.sdk.data.models.SchemeName
import io.weldaria.sdk.data.models.SchemeTotal
import io.weldaria.sdk.data.models.SchemeTotals
import io.weldaria.sdk.receipt.reconcile.ReconcileReceiptActivity
import io.weldaria.sdk.receipt.reconcile.ReconcileSchemeAdapter.ReconciliationViewHolder
import io.weldaria.sdk.receipt.reconcile.toBitmap
import io.weldaria.sdk.utils.listeners.BitmapListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiptImageTest {

    private fun scheme(name: String, count: Int) = SchemeTotals(
        SchemeTotal(count, "10.00"), SchemeTotal(count, "5.00"), SchemeTotal(count * 2, "15.00")
    ).let { ReconciliationSchemes(SchemeName(Label("عربي", name)), it, it) }

    @Test
    fun `reconciliation receipt image`() {
        val receipt = ReconciliationReceipt(
            "uuid", "2024-01-31", "12:00:00", "T1234",
            ReconciliationMerchant("M1", Label("متجر", "Shop"), Label("الرياض", "Riyadh"), "5411"),
            "000123", "1.0.0", listOf(scheme("mada", 2), scheme("VISA", 0))
        )
        val application = RuntimeEnvironment.getApplication()
        var image: Bitmap? = null
        receipt.toBitmap(application, object : BitmapListener {
            override fun result(bitmap: Bitmap?) { image = bitmap }
        }, receiptWidth = 400)

        // Robolectric only records the started activity: run it by hand. Only create it, as the
        // bitmap is drawn in onCreate and showing it would lay the views out again at screen size.
        val intent = shadowOf(application).nextStartedActivity
        val activity = Robolectric.buildActivity(ReconcileReceiptActivity::class.java, intent).create().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(400, image!!.width)
        assertTrue(image!!.height > 0)
        with(activity.binding) {
            assertEquals("Shop", merchantInfo.merchantNameEn.text.toString())
            assertEquals("T1234", terminalId.text.toString())
            val rows = layoutReconcileContent.rvCardScheme
            fun row(position: Int) =
                (rows.findViewHolderForAdapterPosition(position) as ReconciliationViewHolder).binding
            with(row(0)) {
                assertEquals("mada", schemeTextEn.text.toString())
                assertEquals(View.VISIBLE, availableDataLayout.visibility)
                assertEquals(View.GONE, noDataLayout.visibility)
                assertEquals("4", totalPos.text.toString())
            }
            with(row(1)) {
                assertEquals("VISA", schemeTextEn.text.toString())
                assertEquals(View.GONE, availableDataLayout.visibility)
                assertEquals(View.VISIBLE, noDataLayout.visibility)
            }
        }
    }
}
