/*
 * Checks the reply handlers for refunds, purchases and reconciles. Each test starts from one
 * Bundle with every key set and then removes or changes keys one at a time, so each outcome is the
 * key that wins once every key ahead of it is gone. The last test checks how health codes map to
 * StatusCheckError values.
 */
package io.weldaria.sdk

import android.os.Bundle
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.StatusCheckError.*
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk_internal.getHealthCheckErrors
import io.weldaria.sdk_internal.handlePurchaseResponse
import io.weldaria.sdk_internal.handleReconcileResponse
import io.weldaria.sdk_internal.handleRefundResponse
import io.weldaria.standin.Device
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ResultHandling.kt: which key of a plugin reply wins, and how health codes map. */
@RunWith(RobolectricTestRunner::class)
class ResultHandlingTest {
    /**
     * Used both to build receiptJson and in the expected TransactionData, so equality shows the
     * handler decodes the receipts back to equal values.
     */
    private val receipts = listOf(TransactionReceipt("t-1", "refund", "declined", 500))

    /** A reply with every key set; health codes: NfcDisable and AppUpdateRequired. */
    private fun everyKey() = Bundle().apply {
        putBoolean("isCancelledWithReverse", true)
        putBoolean("isSucceed", true)
        // The list is encoded as JSON and then URL-encoded as UTF-8, so a handler must undo both
        // steps.
        putString("receiptJson", URLEncoder.encode(Json.encodeToString(receipts), "UTF-8"))
        putBoolean("invalidAdminPin", true)
        putBoolean("invalidArgs", true)
        putString("serverMessage", "no")
        putBoolean("notAuth", true)
        // By the last test's table, 2 maps to UPDATED_REQUIRED, which the handlers report as
        // "update", and 5 maps to NFC_DISABLED.
        putIntArray("healthCheckErrors", intArrayOf(5, 2))
    }

    /**
     * Steps change the same reply in place, so each step keeps the changes of every step before
     * it.
     */
    private fun drop(key: String): Bundle.() -> Unit = { remove(key) }
    private val blankMessage: Bundle.() -> Unit = { putString("serverMessage", " ") }
    private val onlyNfcDisabled: Bundle.() -> Unit = { putIntArray("healthCheckErrors", intArrayOf(5)) }

    /** What [handle] reports (argument, or "notAuth"/"update") for [reply], then after each step. */
    private fun outcomes(reply: Bundle, vararg steps: Bundle.() -> Unit, handle: suspend (Bundle, Recorder) -> Unit) =
        (listOf<Bundle.() -> Unit>({}) + steps).map { step ->
            reply.step()
            // A fresh recorder for each step, so single() fails if a run ends in no callback or in
            // more than one.
            val recorder = Recorder()
            // Off the test (main) thread: the handlers switch to Main, which the pump runs.
            val job = CoroutineScope(Dispatchers.Default).launch { handle(Bundle(reply), recorder) }
            Device.pump(until = { job.isCompleted })
            // Callbacks that carry no value, such as notAuth and update, are reported by their
            // callback name.
            recorder.heard.single().let { (callback, value) -> value ?: callback }
        }

    @Test
    fun `refund reply - success, decline, PIN, arguments, non-blank message, notAuth, update, health`() {
        // The chain runs success, then a decline with receipts, wrong PIN, invalidArgs as "invalid
        // amount", then the message. A blank message is passed over, so notAuth comes next, then
        // update. With only code 5 the result is InvalidStatus, and with no codes it is a plain
        // GeneralFailure.
        val data = TransactionData(receipts, null)
        assertEquals(
            listOf(
                data, RefundFailure.RefundDeclined(data), RefundFailure.InvalidAdminPin,
                RefundFailure.GeneralFailure("invalid amount"), RefundFailure.RefundRejected("no"), "notAuth", "update",
                RefundFailure.InvalidStatus(listOf(NFC_DISABLED)), RefundFailure.GeneralFailure()
            ),
            outcomes(
                everyKey(), // a refund reads no isCancelledWithReverse
                drop("isSucceed"), drop("receiptJson"), drop("invalidAdminPin"), drop("invalidArgs"), blankMessage,
                drop("notAuth"), onlyNfcDisabled, drop("healthCheckErrors")
            ) { reply, r -> handleRefundResponse(reply, r.notAuth, r.update, r) }
        )
    }

    @Test
    fun `purchase reply - cancel with reverse, success, decline, arguments, message, notAuth, update, health`() {
        // After receiptJson is dropped, invalidAdminPin is still set, yet the result is the
        // invalidArgs failure. A purchase checks isCancelledWithReverse first and reads no admin
        // PIN.
        val data = TransactionData(receipts, true)
        assertEquals(
            listOf(
                PurchaseFailure.UserCancelled("cancelledWithReverse"), data, PurchaseFailure.PurchaseDeclined(data),
                PurchaseFailure.GeneralFailure("invalid amount"), PurchaseFailure.PurchaseRejected("no"), "notAuth", "update",
                PurchaseFailure.InvalidStatus(listOf(NFC_DISABLED)), PurchaseFailure.GeneralFailure()
            ),
            outcomes(
                everyKey(),
                drop("isCancelledWithReverse"), drop("isSucceed"), drop("receiptJson"), drop("invalidArgs"),
                drop("serverMessage"), drop("notAuth"), onlyNfcDisabled, drop("healthCheckErrors")
            ) { reply, r -> handlePurchaseResponse(reply, r.notAuth, r.update, r) }
        )
    }

    @Test
    fun `reconcile reply - a wrong PIN wins over the message`() {
        // receiptJson and invalidArgs are still set, yet neither a decline nor an argument failure
        // is reported.
        assertEquals(
            listOf(ReconcileFailure.InvalidAdminPin, ReconcileFailure.FailureMessage("no")),
            outcomes(everyKey().apply { remove("isSucceed") }, drop("invalidAdminPin")) { reply, r ->
                handleReconcileResponse(reply, r.notAuth, r.update, r)
            }
        )
    }

    @Test
    fun `health codes map to status errors, None and unknown codes dropped`() {
        // Codes 0 to 15 in order: 0 and 15 are dropped, and the other 14 map in code order.
        assertEquals(
            listOf(
                UNSUPPORTED_DEVICE, UPDATED_REQUIRED, TERMINAL_UPDATING, TERMINAL_RECONCILING, NFC_DISABLED,
                NFC_NOT_FOUND, LOCATION_MISSING, CONNECTIVITY_UNAVAILABLE, NOT_SECURE, DEV_MODE_ON,
                LOCATION_PERMISSION_MISSING, VPN_DETECTED, OPERATION_NOT_SUPPORTED, PHONE_STATE_DISABLED
            ),
            IntArray(16) { it }.getHealthCheckErrors() // 0 is None, 15 unknown
        )
        // When no code maps, the result is null, not an empty list.
        assertNull(intArrayOf(0, 99).getHealthCheckErrors())
    }
}
