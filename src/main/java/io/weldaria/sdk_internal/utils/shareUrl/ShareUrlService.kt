package io.weldaria.sdk_internal.utils.shareUrl

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener

/**
 * Presents the shared url to an NFC reader as an NFC Forum Type 4 Tag: the NDEF application
 * (AID D2760000850101) with a read-only capability container file (E103) and an NDEF file (E104)
 * holding one NDEF message with one URI record. The system starts this service on its own, so it
 * answers from the process-wide state in the companion: while no url is shared every command gets
 * 6A82 (not found).
 */
class ShareUrlService : HostApduService() {
    /** The file id chosen by the last SELECT, or 0 when none is. */
    private var selectedFile = 0

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        val ndefFile = ndefFile ?: return NOT_FOUND
        if (commandApdu.size < 4) return WRONG_LENGTH
        if (commandApdu[0] != 0.toByte()) return CLA_NOT_SUPPORTED
        return when (commandApdu[1]) {
            SELECT -> select(commandApdu)
            READ_BINARY -> {
                val file = when (selectedFile) {
                    CC_FILE -> capabilityContainer(ndefFile.size)
                    NDEF_FILE -> ndefFile
                    else -> return NO_CURRENT_FILE
                }
                // P1-P2 is the offset (its top bit set means a short file id, which is not
                // supported); Le is the length, 00 meaning 256.
                if (commandApdu.size < 5) return WRONG_LENGTH
                val offset = uint16(commandApdu, 2)
                if (offset > file.size) return WRONG_PARAMETERS
                val length = (commandApdu[4].toInt() and 0xFF).takeIf { it != 0 } ?: 256
                file.copyOfRange(offset, minOf(file.size, offset + length)) + OK
            }
            else -> INS_NOT_SUPPORTED
        }
    }

    /** SELECT by name (P1 04) accepts only the NDEF AID; by file id (P1 00) only E103 and E104. */
    private fun select(apdu: ByteArray): ByteArray {
        val lc = if (apdu.size > 4) apdu[4].toInt() and 0xFF else return WRONG_LENGTH
        if (apdu.size < 5 + lc) return WRONG_LENGTH
        val data = apdu.copyOfRange(5, 5 + lc)
        val fileId = if (lc == 2) uint16(data, 0) else 0
        return when {
            apdu[2] == 4.toByte() && data.contentEquals(NDEF_AID) -> OK.also { selectedFile = 0 }
            apdu[2] == 0.toByte() && (fileId == CC_FILE || fileId == NDEF_FILE) ->
                OK.also { selectedFile = fileId }
            else -> NOT_FOUND
        }
    }

    override fun onDeactivated(reason: Int) {
        selectedFile = 0
    }

    companion object {
        private val NDEF_AID = bytes(0xD2, 0x76, 0x00, 0x00, 0x85, 0x01, 0x01)
        private const val CC_FILE = 0xE103
        private const val NDEF_FILE = 0xE104
        private const val SELECT = 0xA4.toByte()
        private const val READ_BINARY = 0xB0.toByte()
        private val OK = bytes(0x90, 0x00)
        private val NOT_FOUND = bytes(0x6A, 0x82)
        private val WRONG_LENGTH = bytes(0x67, 0x00)
        private val WRONG_PARAMETERS = bytes(0x6B, 0x00)
        private val NO_CURRENT_FILE = bytes(0x69, 0x86)
        private val INS_NOT_SUPPORTED = bytes(0x6D, 0x00)
        private val CLA_NOT_SUPPORTED = bytes(0x6E, 0x00)

        /** The shared url's NDEF file (2-byte length, then the message), or null when not sharing. */
        @Volatile
        private var ndefFile: ByteArray? = null
        private var listener: ShareUrlServiceListener? = null
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        /**
         * Shares [url] until [stop] or, when [timeout] is not null, for [timeout] ms (the timeout
         * runs on the main looper). A share already running is stopped first, and its listener
         * hears onStopped. [listener] hears onStarted before this returns.
         */
        @Synchronized
        internal fun start(url: String, timeout: Long?, listener: ShareUrlServiceListener) {
            stop()
            val message = NdefMessage(NdefRecord.createUri(url)).toByteArray()
            ndefFile = bytes(message.size shr 8, message.size) + message
            this.listener = listener
            timeout?.let { handler.postDelayed(::stop, it) }
            listener.onStarted()
        }

        /** Ends the share, if one is running, and tells its listener onStopped. */
        @Synchronized
        internal fun stop() {
            val stopped = listener ?: return
            handler.removeCallbacksAndMessages(null)
            ndefFile = null
            listener = null
            stopped.onStopped()
        }

        /**
         * The read-only capability container: mapping version 2.0, up to 255 bytes per READ
         * BINARY and per command, and the NDEF file's id and size with free read access and no
         * write access.
         */
        private fun capabilityContainer(ndefSize: Int) = bytes(
            0x00, 0x0F, 0x20, 0x00, 0xFF, 0x00, 0xFF,
            0x04, 0x06, 0xE1, 0x04, ndefSize shr 8, ndefSize, 0x00, 0xFF
        )

        private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

        private fun uint16(bytes: ByteArray, at: Int) =
            ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)
    }
}
