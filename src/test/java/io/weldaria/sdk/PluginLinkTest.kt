/*
 * Tests the link between the SDK and the plugin outside the payment flows. It covers dismiss
 * through the plugin's bound service, proxy metadata attached to requests, and builder settings
 * forwarded with each request. Requests are read back from PaymentPlugin.requests, one Bundle per
 * request, in order.
 */
package io.weldaria.sdk

import io.weldaria.sdk.utils.PaymentText
import io.weldaria.sdk.utils.enums.DismissFailure
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.UIPosition
import io.weldaria.standin.Device
import io.weldaria.standin.PaymentPlugin
import java.util.Locale
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 16, 17 and 18 of /work/shared/jobs.md. */
@RunWith(RobolectricTestRunner::class)
class PluginLinkTest : PluginTestBase() {

    @Test
    fun `dismiss answers with the plugin service's status and ends the running purchase`() {
        // With nothing to dismiss, the service still answers onDismiss, with false, rather than a
        // failure.
        assertEquals("onDismiss" to false, one { weldaRia.dismiss(it) }) // nothing to dismiss
        val purchase = heldPurchase(UUID.randomUUID())

        assertEquals("onDismiss" to true, one { weldaRia.dismiss(it) })
        Device.pump(until = { purchase.heard.isNotEmpty() })
        assertEquals(listOf("onPurchaseFailed" to PurchaseFailure.PurchaseRejected("dismissed")), purchase.heard)
    }

    @Test
    fun `dismiss without the plugin's service fails`() {
        // Closed before being replaced, because the @After step closes only the instance weldaRia
        // holds last.
        weldaRia.close()
        // TESTING's plugin package is not installed.
        weldaRia = builder().environment(Environments.TESTING).build()

        val (callback, failure) = one { weldaRia.dismiss(it) }

        assertEquals("onDismissFailure", callback)
        assertTrue(failure is DismissFailure.GeneralFailure)
    }

    @Test
    fun `proxy metadata rides on every later request until set again`() {
        try {
            weldaRia.setProxyMetaData("meta-1")
            purchase(100) // payment, login, payment
            weldaRia.setProxyMetaData("meta-2")
            purchase(200)

            // The first purchase sends payment, login and payment again, all with meta-1. The
            // second is already logged in and sends only a payment, with meta-2.
            assertEquals(listOf("meta-1", "meta-1", "meta-1", "meta-2"), PaymentPlugin.requests.map { it.getString("proxyMetaData") })
        } finally {
            weldaRia.setProxyMetaData(null) // it outlives close(), in a static
        }
    }

    @Test
    fun `builder configuration reaches the plugin with each request`() {
        // Clears the metadata before weldaRia is replaced by the configured instance.
        weldaRia.setProxyMetaData(null) // builds the SANDBOX default's logic, which this one must not use
        weldaRia = builder().locale(Locale("ar")).uiPosition(UIPosition.BOTTOM_LEFT)
            .paymentText(PaymentText("ادفع الآن", "Pay now")).loadingUi(false)
            .networkConfiguration(NetworkConfiguration.DEFAULT).build()

        purchase(100) // payment, login, payment
        reconcile()

        // The expected values are locale "ar", BOTTOM_LEFT as horizontal 1 and vertical 3, both
        // payment texts, loading UI off and DEFAULT as network configuration 0.
        val expected = listOf("ar", 1, 3, "ادفع الآن", "Pay now", false, 0)
        // Four requests (payment, login, payment, then reconcile), each carrying the same
        // settings. The fallback reads (true, -1) make a missing key fail the match.
        assertEquals(List(4) { expected }, PaymentPlugin.requests.map {
            listOf(it.getString("localeLanguage"), it.getInt("horizontalUi"), it.getInt("verticalUi"),
                it.getString("paymentTextAr"), it.getString("paymentTextEn"), it.getBoolean("loadingUi", true),
                it.getInt("networkConfiguration", -1))
        })
    }
}
