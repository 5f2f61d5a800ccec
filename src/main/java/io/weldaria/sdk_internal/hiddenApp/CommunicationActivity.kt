package io.weldaria.sdk_internal.hiddenApp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hands one request bundle to the payment plugin app and its reply to the request's callback.
 * One request runs at a time: a new send replaces the kept callback and request id.
 */
internal class CommunicationActivity : Activity() {

    companion object {
        private const val PLUGIN_REQUEST = 1
        private var callback: (suspend (Bundle) -> Unit)? = null

        /**
         * The running request's localTransactionId in lower case, or null when it has none or
         * nothing runs. Cancel compares against it.
         */
        var requestId: String? = null

        fun send(context: Context, bundle: Bundle, callback: suspend (Bundle) -> Unit) {
            this.callback = callback
            requestId = bundle.getString("localTransactionId")?.lowercase()
            context.startActivity(
                Intent(context, CommunicationActivity::class.java)
                    .putExtras(bundle)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = intent.extras ?: Bundle()
        startActivityForResult(
            Intent(Intent.ACTION_MAIN).setPackage(request.getString("paymentPlugin")).putExtras(request),
            PLUGIN_REQUEST
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val reply = data?.extras ?: Bundle()
        val replyCallback = callback
        callback = null
        requestId = null
        // The handlers switch to Main themselves; the reply leaves the main thread here.
        replyCallback?.let { CoroutineScope(Dispatchers.IO).launch { it(reply) } }
        finish()
    }
}
