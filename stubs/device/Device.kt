// Stand-in for the device loop: what Android itself would do between the SDK, its activities, the
// payment plugin app and the app store, played on Robolectric's main looper. Not test code.
package io.weldaria.standin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import io.weldaria.sdk.receipt.reconcile.ReconcileReceiptActivity
import io.weldaria.sdk_internal.hiddenApp.CommunicationActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult

/**
 * The stand-ins' state, one set per Robolectric application. Robolectric makes a new application
 * for every test, so a test never sees the previous test's plugin, store or device state.
 */
internal object World {
    private var application: Application? = null
    private val states = mutableMapOf<Any, Any>()

    val current: Application
        get() {
            val app = RuntimeEnvironment.getApplication()
            if (app !== application) {
                application = app
                states.clear()
            }
            return app
        }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(owner: Any, create: () -> T): T {
        current
        return states.getOrPut(owner, create) as T
    }
}

/**
 * Plays the device for the SDK on the test thread (Robolectric's main thread).
 *
 * Each step idles the main looper and takes every activity intent started since the last step,
 * oldest first:
 *  - CommunicationActivity: built with setup(); the plugin request it starts for a result goes to
 *    [PaymentPlugin] and the plugin's reply comes back through onActivityResult (RESULT_OK). A
 *    held request is answered once the plugin releases it (cancel or dismiss). A request to a
 *    package the plugin is not installed under gets RESULT_CANCELED with no data.
 *  - VIEW market://details?id=...: handed to [AppStore].
 *  - ReconcileReceiptActivity: built with setup().
 *  - anything else, the plugin request intents themselves included (they are handled with their
 *    activity), is skipped.
 * The main looper clock only moves when a test moves it (shadowOf(mainLooper).idleFor(...)).
 */
object Device {
    private class State {
        var held: Pair<ActivityController<CommunicationActivity>, IntentForResult>? = null
    }

    private val s: State get() = World.of(this) { State() }

    /** The current test's application. */
    val application: Application get() = World.current

    /**
     * Runs the device until [until] is true (checked after each step), sleeping a few ms between
     * steps so the SDK's background threads can move. Throws AssertionError after [timeoutMillis].
     */
    fun pump(until: () -> Boolean, timeoutMillis: Long = 10_000) {
        val app = application
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000
        while (true) {
            step(app)
            if (until()) return
            if (System.nanoTime() > deadline) {
                throw AssertionError("Device.pump: condition still false after $timeoutMillis ms")
            }
            Thread.sleep(3)
        }
    }

    private fun step(app: Application) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        while (true) {
            // Robolectric hands out the newest started intent first.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
            s.held?.let { (controller, request) ->
                PaymentPlugin.takeReleasedReply()?.let { reply ->
                    s.held = null
                    deliver(controller, request, Activity.RESULT_OK, reply)
                }
            }
            if (started.isEmpty()) return
            started.forEach(::route)
            looper.idle()
        }
    }

    private fun route(intent: Intent) {
        val component = intent.component?.className
        when {
            component == CommunicationActivity::class.java.name -> communicate(intent)
            component == ReconcileReceiptActivity::class.java.name ->
                Robolectric.buildActivity(ReconcileReceiptActivity::class.java, intent).setup()
            intent.action == Intent.ACTION_VIEW && intent.data?.scheme == "market" -> AppStore.open(intent)
        }
    }

    private fun communicate(intent: Intent) {
        val controller = Robolectric.buildActivity(CommunicationActivity::class.java, intent).setup()
        val request = shadowOf(controller.get()).nextStartedActivityForResult ?: return
        val pkg = request.intent.`package`
        if (pkg == null || pkg != PaymentPlugin.packageName) {
            deliver(controller, request, Activity.RESULT_CANCELED, null)
            return
        }
        when (val reply = PaymentPlugin.handle(request.intent.extras ?: Bundle())) {
            null -> s.held = controller to request
            else -> deliver(controller, request, Activity.RESULT_OK, reply)
        }
    }

    private fun deliver(
        controller: ActivityController<CommunicationActivity>,
        request: IntentForResult,
        resultCode: Int,
        reply: Bundle?
    ) {
        shadowOf(controller.get()).receiveResult(request.intent, resultCode, reply?.let { Intent().putExtras(it) })
        controller.pause().stop().destroy()
    }
}
