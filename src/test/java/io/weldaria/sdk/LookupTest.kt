/*
 * Checks the look-up calls: a transaction or a reconciliation by uuid, and a page of each. Each
 * test first creates records with purchase() or reconcile() from PluginTestBase. It then makes one
 * look-up and compares the single callback heard with the expected receipt or page.
 */
package io.weldaria.sdk

import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.utils.enums.TransactionData
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 11 to 14 of /work/shared/jobs.md. */
@RunWith(RobolectricTestRunner::class)
class LookupTest : PluginTestBase() {

    /** Now, with a few ms before and after so that purchases fall clearly on one side. */
    private fun mark(): LocalDateTime {
        // Sleeping on both sides keeps purchases made just before or after the mark from sharing
        // its instant.
        Thread.sleep(5)
        return LocalDateTime.now().also { Thread.sleep(5) }
    }

    @Test
    fun `transaction by uuid gives that transaction's receipt`() {
        val bought = purchase(1500)
        // A second purchase, so the look-up has to pick by uuid rather than return the only
        // record.
        purchase(700)

        assertEquals(
            "onSuccess" to TransactionData(listOf(bought), null),
            one { weldaRia.getTransactionByUuid(transactionUuid = bought.uuid, listener = it) }
        )
    }

    @Test
    fun `transaction page is the page asked for, filtered by dates and reference number`() {
        // The 100 falls before start and the 500 after end, so the date range excludes both even
        // though they carry reference "a".
        purchase(100, "a")
        val start = mark()
        val b = purchase(200, "a")
        purchase(300, "b")
        purchase(400, "a")
        val end = mark()
        purchase(500, "a")

        // In range with reference "a": 400 then 200, newest first; page 2 of size 1 is the 200.
        assertEquals(
            "onSuccess" to TransactionBannerList(page = 2, pageSize = 1, totalCount = 2, transactions = listOf(b)),
            one { weldaRia.getTransactionListPage(2, 1, start, end, "a", it) }
        )
    }

    @Test
    fun `reconciliation by uuid gives that reconciliation's receipt`() {
        val first = reconcile()
        reconcile()

        assertEquals("onSuccess" to first, one { weldaRia.getReconciliationByUuid(reconciliationUuid = first.uuid, listener = it) })
    }

    @Test
    fun `reconciliation page is the page asked for, newest first`() {
        // With three reconciliations, newest first and page size 1, the order is third, second,
        // first, so page 2 holds the second.
        val (_, second, _) = List(3) { reconcile() }

        assertEquals(
            "onSuccess" to ReconciliationList(page = 2, pageSize = 1, totalCount = 3, reconciliations = listOf(second)),
            one { weldaRia.getReconciliationListPage(2, 1, null, null, it) }
        )
    }
}
