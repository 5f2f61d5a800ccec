/*
 * Binds to the payment plugin's Messenger service and sends it one request. PluginConnection sends
 * the subclass's message() as soon as the binding connects, with replyTo set so answers arrive on
 * the given handler, and routes each failure through onFailure. DismissConnection sends a message
 * with no data and reports failures as a DismissFailure. CancelConnection carries the reverse flag
 * and the transaction uuid and reports failures as a CancelFailure.
 */
package io.weldaria.sdk_internal.hiddenApp

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.DismissFailure
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.DismissListener

/**
 * Sends one message to the plugin's Messenger service once bound; the plugin answers to
 * Messenger(handler). A failed send (a null binder too), a lost connection or a null binding
 * reaches onFailure.
 */
internal abstract class PluginConnection(private val handler: Handler) : ServiceConnection {

    /**
     * Built again on each connect, and inside the try, so an exception while building the message
     * also reaches onFailure.
     */
    abstract fun message(): Message

    abstract fun onFailure(message: String)

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        try {
            Messenger(service).send(message().apply { replyTo = Messenger(handler) })
        } catch (e: Exception) {
            onFailure(e.toString())
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // This can also fire after a successful send, so a listener may hear a failure after its
        // request already went out.
        onFailure("plugin service disconnected")
    }

    override fun onNullBinding(name: ComponentName?) {
        onFailure("plugin service refused the binding")
    }
}

internal class DismissConnection(
    handler: Handler,
    private val listener: DismissListener
) : PluginConnection(handler) {

    override fun message(): Message = Message.obtain()

    override fun onFailure(message: String) {
        listener.onDismissFailure(DismissFailure.GeneralFailure(message))
    }
}

internal class CancelConnection(
    handler: Handler,
    private val withReverse: Boolean,
    private val transactionUuid: String,
    private val listener: CancelListener
) : PluginConnection(handler) {

    /**
     * Both values go into the message's data Bundle, which is created on first access.
     */
    override fun message(): Message = Message.obtain().apply {
        data.putBoolean("cancelWithReverse", withReverse)
        data.putString("transactionUuid", transactionUuid)
    }

    override fun onFailure(message: String) {
        listener.onCancelFailure(CancelFailure.GeneralFailure(message))
    }
}
