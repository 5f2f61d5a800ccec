// The README's example: an app builds WeldaRia, sets it up, buys, reconciles and draws the
// reconciliation receipt. It runs under Robolectric, with the payment-plugin and app-store
// stand-ins of stubs/device on the other side, and prints what each listener hears.
// Run it with: mvn -B -ntp -q test -Dtest=ReadmeExample -Dsurefire.failIfNoSpecifiedTests=false
package io.weldaria.example

import android.graphics.Bitmap
import io.weldaria.sdk.Environments
import io.weldaria.sdk.WeldaRia
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.receipt.reconcile.toBitmap
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.BitmapListener
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk.utils.listeners.SetupListener
import io.weldaria.standin.Device
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    private var done = false

    private fun heard(result: String) {
        println(result)
        done = true
    }

    /** Lets the device (main looper, plugin and store stand-ins) run until a listener has spoken. */
    private fun waitForListener() {
        Device.pump(until = { done })
        done = false
    }

    @Test
    fun run() {
        val weldaRia = WeldaRia.Builder()
            .context(Device.application)
            .authenticationData(AuthenticationData.Jwt("example-jwt"))
            .environment(Environments.SANDBOX)
            .build()

        weldaRia.setup(object : SetupListener {
            override fun onSetupCompleted() = heard("setup: completed")
            override fun onSetupFailed(failure: SetupFailure) = heard("setup: failed $failure")
        })
        waitForListener()

        weldaRia.purchase(
            amount = 1500,
            customerReferenceNumber = "order-1",
            enableReversal = false,
            finishTimeOut = 30,
            listener = object : PurchaseListener {
                override fun onPurchaseApproved(transactionData: TransactionData) =
                    heard("purchase: approved ${transactionData.receipts}")
                override fun onPurchaseFailed(failure: PurchaseFailure) = heard("purchase: failed $failure")
            }
        )
        waitForListener()

        var receipt: ReconciliationReceipt? = null
        weldaRia.reconcile(finishTimeOut = 30, listener = object : ReconcileListener {
            override fun onReconcileFinished(reconciliationReceipt: ReconciliationReceipt?) {
                receipt = reconciliationReceipt
                heard("reconcile: finished ${reconciliationReceipt?.schemes}")
            }
            override fun onReconcileFailed(failure: ReconcileFailure) = heard("reconcile: failed $failure")
        })
        waitForListener()

        receipt?.toBitmap(Device.application, object : BitmapListener {
            override fun result(bitmap: Bitmap?) =
                heard("receipt image: ${bitmap?.width} x ${bitmap?.height} px")
        })
        if (receipt != null) waitForListener()
        weldaRia.close()
    }
}
