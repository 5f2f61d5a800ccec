/*
 * Builds the SDK with the NFC and host card emulation features turned on. The share service is
 * created through Robolectric, and APDUs are fed straight to its processCommandApdu. The tests
 * check the url that can be read while sharing runs, and the failures and stops the listener
 * hears.
 */
package io.weldaria.sdk

import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.os.Looper
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener
import io.weldaria.sdk_internal.utils.shareUrl.ShareUrlService
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts sharing through the public WeldaRia calls, as an app does, and reads the url back as an
 * NFC reader reads a Type 4 Tag from the host card emulation service.
 */
@RunWith(RobolectricTestRunner::class)
class ShareUrlTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val listener = object : ShareUrlServiceListener {
        override fun onStarted() { events += "started" }
        override fun onStopped() { events += "stopped" }
        override fun onFailure(message: String) { events += "failure: $message" }
    }
    private lateinit var weldaRia: WeldaRia
    private lateinit var service: ShareUrlService

    @Before
    fun setUp() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Host card emulation must be present for sharing to start; the failure test turns it off
        // to get the second failure message.
        shadowOf(app.packageManager)
            .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        weldaRia = WeldaRia.Builder().context(app).authenticationData(AuthenticationData.Jwt("t"))
            .environment(Environments.SANDBOX).build()
        service = Robolectric.buildService(ShareUrlService::class.java).create().get()
    }

    @After
    fun tearDown() {
        // Stops sharing before close, so a test that ends while still sharing leaves no share
        // running.
        weldaRia.stopShareUrlService()
        weldaRia.close()
    }

    /** Sends a command APDU and returns the response as hex, the status word last. */
    private fun send(vararg bytes: Int) = service
        .processCommandApdu(ByteArray(bytes.size) { bytes[it].toByte() }, null)
        .joinToString("") { "%02X".format(it) }

    private fun selectNdefApplication() =
        send(0x00, 0xA4, 0x04, 0x00, 0x07, 0xD2, 0x76, 0x00, 0x00, 0x85, 0x01, 0x01, 0x00)

    @Test
    fun readerReadsTheUrlUntilStopped() {
        val url = "https://weldaria.io/receipt?id=42"
        weldaRia.startShareUrlService(url, listener = listener)
        assertEquals(listOf("started"), events)

        assertEquals("9000", selectNdefApplication())
        // Selects file E103, which is read next as the capability container.
        assertEquals("9000", send(0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x03))
        // Reads 0x0F bytes from offset 0, the CC length checked below.
        val cc = send(0x00, 0xB0, 0x00, 0x00, 0x0F)
        assertEquals("000F20", cc.take(6)) // CC length 15, mapping version 2.0
        // Characters 14 to 21 are bytes 7 to 10 of the container.
        assertEquals("0406E104", cc.substring(14, 22)) // NDEF file control TLV: file E104
        assertEquals("00FF9000", cc.takeLast(8)) // free read access, no write access
        // E105 is not offered, so its select fails; only E103 and E104 are selectable.
        assertEquals("6A82", send(0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x05))
        assertEquals("9000", send(0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x04))
        // The first two bytes of the NDEF file hold the message length; it is parsed from hex
        // after the status word is dropped.
        val nlen = send(0x00, 0xB0, 0x00, 0x00, 0x02).dropLast(4).toInt(16)
        // Reads nlen bytes from offset 2, just past the length field. The length goes into one Le
        // byte, so this works while the message is under 256 bytes.
        val message = send(0x00, 0xB0, 0x00, 0x02, nlen)
        assertEquals("9000", message.takeLast(4))
        val records = NdefMessage(message.dropLast(4).chunked(2).map { it.toInt(16).toByte() }
            .toByteArray()).records
        assertEquals(1, records.size)
        assertEquals(url, records[0].toUri().toString())
        // A write (UPDATE BINARY) is refused with 6D00, which matches the container granting no
        // write access.
        assertEquals("6D00", send(0x00, 0xD6, 0x00, 0x00, 0x01, 0x00))

        weldaRia.stopShareUrlService()
        assertEquals(listOf("started", "stopped"), events)
        // Once sharing stops, the NDEF application itself can no longer be selected.
        assertEquals("6A82", selectNdefApplication())
    }

    @Test
    fun sharingStopsAfterTheTimeout() {
        weldaRia.startShareUrlService("https://weldaria.io", 1_000, listener)
        // The timeout runs on the main looper clock: at 999 of 1,000 ms the url is still readable
        // and no stop has been heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals("9000", selectNdefApplication())
        assertEquals(listOf("started"), events)
        // One more millisecond reaches the timeout, and the listener hears stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("started", "stopped"), events)
        assertEquals("6A82", selectNdefApplication())
    }

    @Test
    fun blankUrlOrNoHostCardEmulationFails() {
        // A blank url fails even with host card emulation present.
        weldaRia.startShareUrlService(" ", listener = listener)
        shadowOf(app.packageManager)
            .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false)
        weldaRia.startShareUrlService("https://weldaria.io", listener = listener)
        assertEquals(
            listOf(
                "failure: The url to share is blank",
                "failure: This device has no NFC host card emulation"
            ),
            events
        )
        // Neither failed start shared anything, and no started event was heard.
        assertEquals("6A82", selectNdefApplication())
    }
}
