/*
 * Exercises refund, reversal, reconcile, payment sessions and cancel through the SDK. Each test
 * first sets PaymentPlugin's state, for example adminPin, openSession, dismissNextSession or
 * holdNextPayment. It then calls the SDK and checks both the callback heard and what the plugin
 * recorded.
 */
package io.weldaria.sdk

import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.SchemeTotal
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.standin.Device
import io.weldaria.standin.PaymentPlugin
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 7, 8, 9, 10 and 15 of /work/shared/jobs.md. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest : PluginTestBase() {

    /**
     * A refund with reversal off and no reference, so only the amount, the transaction and the PIN
     * vary between tests.
     */
    private fun refund(amount: Long, transactionUuid: String, adminPin: String) = one {
        weldaRia.refund(amount = amount, transactionUuid = transactionUuid, customerReferenceNumber = null,
            enableReversal = false, finishTimeOut = 30, adminPin = adminPin, listener = it)
    }

    @Test
    fun `refund of an earlier purchase is approved`() {
        PaymentPlugin.adminPin = "1234"
        val bought = purchase(1500)

        val (callback, data) = refund(500, bought.uuid, "1234")

        assertEquals("onRefundApproved", callback)
        val receipt = (data as TransactionData).receipts!!.single()
        assertEquals(listOf("refund", "approved", 500L), listOf(receipt.type, receipt.status, receipt.amount))
        // The new refund record links back to the purchase it refunds through refundOf.
        assertEquals(bought.uuid, PaymentPlugin.transactions.single { it.receipt.uuid == receipt.uuid }.refundOf)
    }

    @Test
    fun `refund with a wrong admin PIN fails with InvalidAdminPin`() {
        PaymentPlugin.adminPin = "1234"
        val bought = purchase(1500)

        assertEquals("onRefundFailed" to RefundFailure.InvalidAdminPin, refund(500, bought.uuid, "4321"))
        // The purchase is the only record, so a refund refused for its PIN leaves no transaction
        // behind.
        assertEquals(1, PaymentPlugin.transactions.size)
    }

    @Test
    fun `reversal reverses the purchase`() {
        val bought = purchase(1500)

        // The reversal answers with the same purchase receipt, now with status reversed, rather
        // than a new record.
        assertEquals(
            "onReversalFinished" to TransactionData(listOf(bought.copy(status = "reversed")), null),
            one { weldaRia.reverse(transactionUuid = bought.uuid, finishTimeOut = 30, listener = it) }
        )
        assertEquals("reversed", PaymentPlugin.transactions.single().receipt.status)
    }

    @Test
    fun `reversal of an unknown transaction fails with the plugin's message`() {
        assertEquals(
            "onReversalFailed" to ReversalFailure.FailureMessage("transaction nope not found"),
            one { weldaRia.reverse(transactionUuid = "nope", finishTimeOut = 30, listener = it) }
        )
    }

    @Test
    fun `reconcile totals the day's transactions per scheme`() {
        // The amounts are in hundredths. mada gets 1000 + 500 = 1500, shown as "15.00" with count
        // 2. VISA gets 2000, shown as "20.00", and MasterCard gets 3000, shown as "30.00".
        listOf(1000L, 2000L, 3000L, 500L).forEach { purchase(it) } // schemes in turn: mada, VISA, MasterCard, mada

        val receipt = reconcile()

        assertEquals(
            listOf("mada" to SchemeTotal(2, "15.00"), "VISA" to SchemeTotal(1, "20.00"), "MasterCard" to SchemeTotal(1, "30.00")),
            receipt.schemes.map { it.name.label.english to it.host.total }
        )
        // The receipt returned equals the one the plugin stored, and that is its only
        // reconciliation.
        assertEquals(PaymentPlugin.reconciliations.single(), receipt)
    }

    private fun session(id: String) = one {
        weldaRia.session(sessionId = id, enableReceiptUi = false, enableReversal = false, finishTimeOut = 30, listener = it)
    }

    @Test
    fun `an unpaid session is paid and opens, a paid one reports closed`() {
        // Session s-1 waits for 2500 to be paid.
        PaymentPlugin.openSession("s-1", 2500)

        val (opened, data) = session("s-1")
        assertEquals("onSessionOpen", opened)
        val paid = (data as TransactionData).receipts!!.single()
        assertEquals(2500L, paid.amount)
        // The plugin records which transaction paid the session.
        assertEquals(paid.uuid, PaymentPlugin.paymentSessions["s-1"])

        // A second call with the same id finds the session paid. It answers closed with the paying
        // uuid instead of taking a new payment.
        assertEquals("onSessionClosed" to Session("s-1", "closed", paid.uuid), session("s-1"))
    }

    @Test
    fun `a dismissed session fails with User Dismiss`() {
        PaymentPlugin.dismissNextSession()

        assertEquals("onSessionFailed" to SessionFailure.FailureMessage("User Dismiss"), session("s-2"))
    }

    @Test
    fun `cancel with reverse ends the running purchase with that request id`() {
        // The id is sent upper-cased to requestCancel, so matching the running purchase's id does
        // not depend on case.
        val id = UUID.randomUUID()
        val purchase = heldPurchase(id)

        // A cancel with reverse is heard twice: onCancel, then onCancelWithReverse.
        val cancel = hear(2) { weldaRia.requestCancel(true, id.toString().uppercase(), it) }
        // The held purchase ends on its own recorder, so the device runs on until that recorder
        // hears it.
        Device.pump(until = { purchase.heard.isNotEmpty() })

        assertEquals(listOf("onCancel" to true, "onCancelWithReverse" to true), cancel)
        assertEquals(listOf("onPurchaseFailed" to PurchaseFailure.UserCancelled("cancelledWithReverse")), purchase.heard)
    }

    @Test
    fun `cancel with no such running request fails`() {
        // A random id matches no running request. This failure can arrive on a background thread,
        // which Recorder's list allows.
        assertEquals(
            "onCancelFailure" to CancelFailure.GeneralFailure("there is no transaction to cancel"),
            one { weldaRia.requestCancel(false, UUID.randomUUID().toString(), it) }
        )
    }
}
