// Stand-in for the app store app: answers the SDK's market://details?id=<package> page by
// installing the payment plugin stand-in under that package, as the store would. Not test code.
package io.weldaria.standin

import android.content.Intent
import android.net.Uri

/**
 * Opened by [Device] for every VIEW market://details?id=<package> intent. It installs
 * [PaymentPlugin] under that package and sends the system's ACTION_PACKAGE_ADDED broadcast
 * (ACTION_PACKAGE_REPLACED when the package was already installed, as an update). With
 * [neverInstall] it only records the visit; the SDK's wait then ends by its own timeout on the
 * main looper clock (advance it with shadowOf(Looper.getMainLooper()).idleFor(...)).
 * State is per test, like the plugin's.
 */
object AppStore {
    private class State {
        var neverInstall = false
        val opened = mutableListOf<String>()
    }

    private val s: State get() = World.of(this) { State() }

    /** Set by a test: the store shows the page but the package never gets installed. */
    var neverInstall: Boolean
        get() = s.neverInstall
        set(value) { s.neverInstall = value }

    /** The packages whose store page the SDK opened, oldest first. */
    val opened: List<String> get() = s.opened

    internal fun open(intent: Intent) {
        val pkg = intent.data?.getQueryParameter("id") ?: return
        s.opened += pkg
        if (s.neverInstall) return
        val app = World.current
        val update = PaymentPlugin.packageName == pkg
        PaymentPlugin.install(app, pkg)
        val action = if (update) Intent.ACTION_PACKAGE_REPLACED else Intent.ACTION_PACKAGE_ADDED
        app.sendBroadcast(Intent(action, Uri.fromParts("package", pkg, null)))
    }
}
