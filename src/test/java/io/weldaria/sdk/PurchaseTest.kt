/*
 * Drives purchase with its own listener instead of PluginTestBase, collecting each callback's bare
 * argument in heard. The tests cover a first purchase that makes the SDK log in and retry, an
 * amount of zero, and a one-time update-required health report. The order of commands the plugin
 * received is read from PaymentPlugin.requests, as requestCommand ids.
 */
package io.weldaria.sdk

import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes
import io.weldaria.standin.AppStore
import io.weldaria.standin.Device
import io.weldaria.standin.PaymentPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds only the arguments, so tests tell approval from failure by casting.
     */
    private val heard = mutableListOf<Any>()
    private val listener = object : PurchaseListener {
        override fun onPurchaseApproved(transactionData: TransactionData) { heard += transactionData }
        override fun onPurchaseFailed(failure: PurchaseFailure) { heard += failure }
    }
    private lateinit var weldaRia: WeldaRia

    @Before
    fun setUp() {
        PaymentPlugin.install(app, DataEnvironments.SANDBOX.pluginPackageName)
        weldaRia = WeldaRia.Builder().context(app).authenticationData(AuthenticationData.Jwt("jwt"))
            .environment(Environments.SANDBOX).build()
    }

    @After
    fun tearDown() {
        weldaRia.close()
    }

    private fun purchase(amount: Long) {
        weldaRia.purchase(
            amount = amount, customerReferenceNumber = "ref-1", enableReversal = false,
            finishTimeOut = 30, listener = listener
        )
        // Runs until the first callback. Each test then expects heard to hold exactly that one.
        Device.pump(until = { heard.isNotEmpty() })
    }

    @Test
    fun `not logged in, the SDK logs in, retries and is approved`() {
        purchase(1500)

        // payment -> notAuth, login, payment again with the new session
        assertEquals(listOf(4, 1, 4), PaymentPlugin.requests.map { it.getInt("requestCommand") })
        // The login carried the jwt given to the builder.
        assertEquals("jwt", PaymentPlugin.lastCredentials?.jwt)
        // The retried payment carries the session uuid from the login just made.
        assertEquals(PaymentPlugin.currentLogin?.uuid, PaymentPlugin.lastRequest?.getString("loginSessionUuid"))
        val data = heard.single() as TransactionData
        // The plugin marks this as a new transaction rather than a repeat of an earlier one.
        assertEquals(true, data.isNewTransaction)
        val receipt = data.receipts!!.single()
        assertEquals(1500L, receipt.amount)
        assertEquals("ref-1", receipt.customerReferenceNumber)
        assertEquals("approved", receipt.status)
        assertTrue(receipt.createdAt > 0)
    }

    @Test
    fun `amount 0 is an invalid amount`() {
        // The failure message is "invalid amount", and the plugin stores no transaction.
        purchase(0)

        assertEquals(listOf<Any>(PurchaseFailure.GeneralFailure("invalid amount")), heard)
        assertTrue(PaymentPlugin.transactions.isEmpty())
    }

    @Test
    fun `the plugin asks for an update, the SDK updates it through the store and retries`() {
        // Only the next health report says an update is required. After that the plugin answers
        // normally.
        PaymentPlugin.reportHealthOnce(HealthCheckTypes.AppUpdateRequired.code)
        purchase(2500)

        // The store was opened once, for the plugin's own package.
        assertEquals(listOf(DataEnvironments.SANDBOX.pluginPackageName), AppStore.opened)
        // payment -> update required, store, payment -> notAuth, login, payment
        assertEquals(listOf(4, 4, 1, 4), PaymentPlugin.requests.map { it.getInt("requestCommand") })
        val receipt = (heard.single() as TransactionData).receipts!!.single()
        assertEquals(2500L, receipt.amount)
        assertEquals("approved", receipt.status)
    }
}
