/*
 * Checks that the builder requires context, credentials and environment, and that
 * deviceCompatibility reports the device's checks through its listener. compatibility() builds or
 * reuses one instance, starts a check and pumps the device until one callback arrives. tearDown
 * closes whichever instance a test built.
 */
package io.weldaria.sdk

import android.content.pm.PackageManager
import android.os.Build
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CompatibilityFailure
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.listeners.CompatibilityListener
import io.weldaria.standin.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WeldaRiaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val builder = WeldaRia.Builder().context(app).authenticationData(AuthenticationData.Jwt("jwt"))
    /**
     * Null until a test builds one, so tearDown closes only an instance that exists.
     */
    private var weldaRia: WeldaRia? = null

    @After
    fun tearDown() {
        weldaRia?.close()
    }

    @Test
    fun `build needs context, credentials and environment`() {
        weldaRia = builder.environment(Environments.SANDBOX).build()
        assertNotNull(weldaRia)
        // The two-argument constructor builds without going through the builder's environment
        // check.
        assertNotNull(WeldaRia(app, AuthenticationData.UserEnter))

        // Each missing field gives its own message: here context and credentials are set, so
        // environment is the one reported.
        assertEquals("_environment can not be null", assertThrows(Throwable::class.java) {
            WeldaRia.Builder().context(app).authenticationData(AuthenticationData.UserEnter).build()
        }.message)
        assertEquals("_context can not be null", assertThrows(Throwable::class.java) {
            WeldaRia.Builder().authenticationData(AuthenticationData.UserEnter).build()
        }.message)
        assertEquals("_authenticationData can not be null", assertThrows(Throwable::class.java) {
            WeldaRia.Builder().context(app).environment(Environments.SANDBOX).build()
        }.message)
    }

    private val heard = mutableListOf<Any>()

    private fun compatibility(): Any {
        heard.clear()
        // The instance is reused across calls in a test, so the second check in the first test
        // runs on the same instance.
        weldaRia = weldaRia ?: builder.environment(Environments.SANDBOX).build()
        weldaRia!!.deviceCompatibility(object : CompatibilityListener {
            override fun onDeviceCompatible() { heard += "compatible" }
            override fun onDeviceIncompatible(failure: CompatibilityFailure) { heard += failure }
        })
        Device.pump(until = { heard.isNotEmpty() })
        // single() fails if the check ends in more than one callback.
        return heard.single()
    }

    @Test
    fun `a device with NFC and API 26 or newer is compatible`() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // Both the NFC hardware flag and the package feature are set, so the check passes
        // whichever one it reads.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        assertEquals("compatible", compatibility())

        // A listener that throws fails that call alone; later calls on the instance still run.
        heard.clear()
        // The listener throws from onDeviceCompatible, and the SDK then reports GeneralFailure
        // through onDeviceIncompatible of that same listener.
        weldaRia!!.deviceCompatibility(object : CompatibilityListener {
            override fun onDeviceCompatible() = throw IllegalStateException("app bug")
            override fun onDeviceIncompatible(failure: CompatibilityFailure) { heard += failure }
        })
        Device.pump(until = { heard.isNotEmpty() })
        assertEquals(listOf(CompatibilityFailure.GeneralFailure), heard)
        // The same instance still answers the next check normally.
        assertEquals("compatible", compatibility())
    }

    @Test
    fun `an old device without NFC fails every check`() {
        ShadowNfcAdapter.setNfcHardwareExists(false)
        val sdk = Build.VERSION.SDK_INT
        // Robolectric runs at a newer level; 25 puts the device below the API 26 the test title
        // names.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            // Both failures are listed, the SDK level first and then NFC.
            assertEquals(
                CompatibilityFailure.Incompatible(
                    listOf(DeviceCompatibility.UNSUPPORTED_ANDROID_SDK, DeviceCompatibility.UNSUPPORTED_NFC)
                ),
                compatibility()
            )
        } finally {
            // Restored in finally, so a failed assertion still leaves SDK_INT as it was.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
