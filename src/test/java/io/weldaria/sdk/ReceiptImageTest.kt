/*
 * Renders a reconciliation receipt to a bitmap through toBitmap, which starts
 * ReconcileReceiptActivity. It checks both the image width and the views the activity filled. Two
 * calls are made before any activity runs, so the test also checks that each started activity
 * keeps its own receipt, width and listener.
 */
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

    /**
     * count goes into the first two totals and is doubled in the third. For mada, count 2 gives 2,
     * 2 and 4. For VISA, count 0 gives zeros everywhere, which the test expects to show as no
     * data.
     */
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
        // receiptWidth sets the bitmap's width: 400 here and 300 for the second call.
        receipt.toBitmap(application, object : BitmapListener {
            override fun result(bitmap: Bitmap?) { image = bitmap }
        }, receiptWidth = 400)
        // A second call before the first activity is created keeps its own receipt, width and listener.
        var other: Bitmap? = null
        // Only the terminal id differs, which is enough to tell the two activities apart.
        receipt.copy(tid = "T9").toBitmap(application, object : BitmapListener {
            override fun result(bitmap: Bitmap?) { other = bitmap }
        }, receiptWidth = 300)

        // Robolectric only records the started activities: run them by hand. Only create them, as the
        // bitmap is drawn in onCreate and showing it would lay the views out again at screen size.
        val activities = List(2) {
            // nextStartedActivity takes the started intents one at a time. Keying by terminal id
            // makes the order of the two irrelevant.
            Robolectric.buildActivity(ReconcileReceiptActivity::class.java, shadowOf(application).nextStartedActivity)
                .create().get()
        }.associateBy { it.binding.terminalId.text.toString() }
        assertEquals(setOf("T1234", "T9"), activities.keys)
        val activity = activities.getValue("T1234")
        // Runs the main looper's queued work before image and other are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(400, image!!.width)
        assertEquals(300, other!!.width)
        // Only the height's sign is checked, since it depends on the laid-out content.
        assertTrue(image!!.height > 0)
        with(activity.binding) {
            assertEquals("Shop", merchantInfo.merchantNameEn.text.toString())
            val rows = layoutReconcileContent.rvCardScheme
            fun row(position: Int) =
                (rows.findViewHolderForAdapterPosition(position) as ReconciliationViewHolder).binding
            with(row(0)) {
                assertEquals("mada", schemeTextEn.text.toString())
                assertEquals(View.VISIBLE, availableDataLayout.visibility)
                assertEquals(View.GONE, noDataLayout.visibility)
                // 4 is mada's count of 2 doubled in the third totals.
                assertEquals("4", totalPos.text.toString())
            }
            with(row(1)) {
                assertEquals("VISA", schemeTextEn.text.toString())
                // VISA's zero counts hide the data rows and show the no-data layout.
                assertEquals(View.GONE, availableDataLayout.visibility)
                assertEquals(View.VISIBLE, noDataLayout.visibility)
            }
        }
    }
}
