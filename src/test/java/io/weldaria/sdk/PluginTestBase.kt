/*
 * Shared setup for the plugin tests. Recorder logs every SDK listener callback as a (name,
 * argument) pair in arrival order. PluginTestBase installs PaymentPlugin under the SANDBOX plugin
 * package and builds a SANDBOX SDK before each test, then closes it after. hear() and one() start
 * a call and run Device until enough callbacks arrive. purchase(), reconcile() and heldPurchase()
 * build on these to set up state and return what the tests compare against.
 */
package io.weldaria.sdk

import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.DismissFailure
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.DismissListener
import io.weldaria.sdk.utils.listeners.GetReconcileListener
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.ReversalListener
import io.weldaria.sdk.utils.listeners.SessionListener
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.standin.Device
import io.weldaria.standin.PaymentPlugin
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Hears every listener the payments and look-ups use, as (callback, argument), in order. */
class Recorder : PurchaseListener, RefundListener, ReversalListener, ReconcileListener, SessionListener,
    GetTransactionListener, GetTransactionPageListener, GetReconcileListener, GetReconciliationPageListener,
    CancelListener, DismissListener {
    // Some callbacks (a cancel with nothing to cancel) come on a background thread.
    val heard = CopyOnWriteArrayList<Pair<String, Any?>>()
    /**
     * Every callback goes through here, so heard keeps one arrival order across all listener
     * types.
     */
    private fun hear(callback: String, value: Any?) { heard += callback to value }
    /**
     * notAuth and update are suspend lambdas rather than overrides, and they record a null
     * argument.
     */
    val notAuth: suspend () -> Unit = { hear("notAuth", null) }
    val update: suspend () -> Unit = { hear("update", null) }

    override fun onPurchaseApproved(transactionData: TransactionData) = hear("onPurchaseApproved", transactionData)
    override fun onPurchaseFailed(failure: PurchaseFailure) = hear("onPurchaseFailed", failure)
    override fun onRefundApproved(transactionData: TransactionData) = hear("onRefundApproved", transactionData)
    override fun onRefundFailed(failure: RefundFailure) = hear("onRefundFailed", failure)
    override fun onReversalFinished(transactionData: TransactionData) = hear("onReversalFinished", transactionData)
    override fun onReversalFailed(failure: ReversalFailure) = hear("onReversalFailed", failure)
    override fun onReconcileFinished(reconciliationReceipt: ReconciliationReceipt?) =
        hear("onReconcileFinished", reconciliationReceipt)
    override fun onReconcileFailed(failure: ReconcileFailure) = hear("onReconcileFailed", failure)
    override fun onSessionOpen(transactionData: TransactionData) = hear("onSessionOpen", transactionData)
    override fun onSessionClosed(session: Session?) = hear("onSessionClosed", session)
    override fun onSessionFailed(failure: SessionFailure) = hear("onSessionFailed", failure)
    /**
     * The four onSuccess overloads share one name, so a test tells them apart by the argument's
     * type.
     */
    override fun onSuccess(transactionData: TransactionData) = hear("onSuccess", transactionData)
    override fun onSuccess(transactionBannerList: TransactionBannerList?) = hear("onSuccess", transactionBannerList)
    override fun onSuccess(reconciliationReceipt: ReconciliationReceipt?) = hear("onSuccess", reconciliationReceipt)
    override fun onSuccess(reconciliationList: ReconciliationList?) = hear("onSuccess", reconciliationList)
    override fun onFailure(failure: GetDataFailure) = hear("onFailure", failure)
    override fun onCancel(status: Boolean) = hear("onCancel", status)
    override fun onCancelWithReverse(status: Boolean) = hear("onCancelWithReverse", status)
    override fun onCancelFailure(failure: CancelFailure) = hear("onCancelFailure", failure)
    override fun onDismiss(status: Boolean) = hear("onDismiss", status)
    override fun onDismissFailure(failure: DismissFailure) = hear("onDismissFailure", failure)
}

/** A SANDBOX WeldaRia with the plugin stand-in installed; closed after each test. */
abstract class PluginTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var weldaRia: WeldaRia

    /**
     * Tests use this to build variants. With no change it gives the same configuration as the
     * instance built before each test.
     */
    protected fun builder(): WeldaRia.Builder = WeldaRia.Builder().context(app)
        .authenticationData(AuthenticationData.Jwt("jwt")).environment(Environments.SANDBOX)

    @Before
    fun installPluginAndBuild() {
        // Done for every test before the SDK is built.
        PaymentPlugin.install(app, DataEnvironments.SANDBOX.pluginPackageName)
        weldaRia = builder().build()
    }

    @After
    fun closeSdk() {
        // Closes only the instance weldaRia holds last, so a test that replaces it must close the
        // earlier one itself.
        weldaRia.close()
    }

    /** Starts [call] with a fresh Recorder and runs the device until it heard [count] callbacks. */
    protected fun hear(count: Int = 1, call: (Recorder) -> Unit): List<Pair<String, Any?>> {
        // A fresh Recorder per call, so callbacks from earlier calls can't count toward this one.
        val recorder = Recorder()
        call(recorder)
        // Pumping stops once at least count callbacks are heard. Any that arrived by then stay in
        // the list.
        Device.pump(until = { recorder.heard.size >= count })
        return recorder.heard
    }

    /**
     * single() fails when more than one callback was heard by the time pumping stopped.
     */
    protected fun one(call: (Recorder) -> Unit): Pair<String, Any?> = hear(1, call).single()

    protected fun purchase(amount: Long, reference: String? = null): TransactionReceipt {
        val (callback, data) = one {
            weldaRia.purchase(amount = amount, customerReferenceNumber = reference, enableReversal = false,
                finishTimeOut = 30, listener = it)
        }
        assertEquals("onPurchaseApproved", callback)
        // An approved purchase must carry exactly one receipt.
        return (data as TransactionData).receipts!!.single()
    }

    protected fun reconcile(): ReconciliationReceipt {
        val (callback, receipt) = one { weldaRia.reconcile(finishTimeOut = 30, listener = it) }
        assertEquals("onReconcileFinished", callback)
        return receipt as ReconciliationReceipt
    }

    /** A purchase with [requestId] that the plugin holds open; its Recorder hears the end. */
    protected fun heldPurchase(requestId: UUID): Recorder {
        // Set before the purchase starts, so this purchase is the one the plugin holds.
        PaymentPlugin.holdNextPayment()
        val recorder = Recorder()
        // requestId identifies this purchase to a later cancel. enableReversal is on here, unlike
        // in purchase().
        weldaRia.purchase(amount = 1500, customerReferenceNumber = null, enableReversal = true,
            finishTimeOut = 30, requestId = requestId, listener = recorder)
        // Runs until the plugin holds the payment, so a cancel or dismiss made next finds it
        // running while the recorder has heard nothing yet.
        Device.pump(until = { PaymentPlugin.isHolding })
        return recorder
    }
}
