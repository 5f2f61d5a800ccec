package io.weldaria.sdk

import android.content.Context
import android.os.Bundle
import android.os.Looper
import io.weldaria.sdk.data.models.SessionInfo
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.CheckSessionListener
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import io.weldaria.sdk.utils.listeners.LogoutListener
import io.weldaria.sdk.utils.listeners.SetupListener
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.standin.AppStore
import io.weldaria.standin.Device
import io.weldaria.standin.PaymentPlugin
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupAndSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = DataEnvironments.SANDBOX.pluginPackageName
    /**
     * These are the preferences the tests read login_session_uuid and terminal_id from, to check
     * what the SDK stores.
     */
    private val prefs = app.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE)
    /**
     * Callbacks can be added while the test thread reads size and last; a copy-on-write list lets
     * those reads run during writes without a ConcurrentModificationException.
     */
    private val heard = CopyOnWriteArrayList<Any>()
    private val listener = object : SetupListener, CheckSessionListener, LogoutListener, GetTransactionListener {
        override fun onSetupCompleted() { heard += "setup completed" }
        override fun onSetupFailed(failure: SetupFailure) { heard += failure }
        override fun getSessionInfo(sessionInfo: SessionInfo) { heard += sessionInfo }
        override fun onSessionBusy(message: String) { heard += "busy: $message" }
        override fun onSessionFree() { heard += "free" }
        override fun onSessionFailed(failure: SessionFailure) { heard += failure }
        override fun onLogoutCompleted() { heard += "logout completed" }
        override fun onLogoutFailed(failure: LogoutFailure) { heard += failure }
        override fun onSuccess(transactionData: TransactionData) { heard += transactionData }
        override fun onFailure(failure: GetDataFailure) { heard += failure }
    }
    private lateinit var weldaRia: WeldaRia

    private fun build() = WeldaRia.Builder().context(app).authenticationData(AuthenticationData.Jwt("jwt"))
        .environment(Environments.SANDBOX).build()

    @Before
    fun setUp() {
        weldaRia = build()
    }

    @After
    fun tearDown() {
        weldaRia.close()
    }

    /** Starts one call and returns the one callback it ends in. */
    private fun hear(call: WeldaRia.() -> Unit): Any {
        val before = heard.size
        weldaRia.call()
        // The test waits only until the list grows, so if a call produced two callbacks, the one
        // returned is whichever was newest when the growth was seen.
        Device.pump(until = { heard.size > before })
        return heard.last()
    }

    /** Lets the store wait of the SDK run out (it waits 5 minutes on the main looper clock). */
    private fun storeWaitRunsOut(openings: Int) {
        // openings counts every store visit in this test so far. The looper clock is moved only
        // after every expected visit has started its wait.
        Device.pump(until = { AppStore.opened.size == openings })
        // Six minutes takes the clock past the SDK's five-minute store wait, so every pending wait
        // ends at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
    }

    private fun commands() = PaymentPlugin.requests.map { it.getInt("requestCommand") }

    @Test
    fun `setup installs the missing plugin through the store and logs in, NotInstalled when the store never does`() {
        AppStore.neverInstall = true
        weldaRia.setup(listener)
        // Setup opens the store once; when the wait runs out the call ends in NotInstalled.
        storeWaitRunsOut(1)
        Device.pump(until = { heard.isNotEmpty() })
        assertEquals(listOf<Any>(SetupFailure.NotInstalled), heard)

        AppStore.neverInstall = false
        assertEquals("setup completed", hear { setup(listener) })
        // One store visit per setup, both for the same package. The second visit installs the
        // plugin under it.
        assertEquals(listOf(pkg, pkg), AppStore.opened)
        assertEquals(pkg, PaymentPlugin.packageName)
        // The failed setup sent nothing; the second sent one login request (command 1).
        assertEquals(listOf(1), commands())
        assertEquals(PaymentPlugin.logins.single(), PaymentPlugin.currentLogin)
    }

    @Test
    fun `user session is free, then the logged-in terminal, then busy while another app holds the plugin`() {
        PaymentPlugin.install(app, pkg)
        // Before any login the plugin holds no client, so the session reports free.
        assertEquals("free", hear { getUserSession(listener) })

        hear { setup(listener) }
        val login = PaymentPlugin.currentLogin!!
        val merchant = PaymentPlugin.merchant.name
        assertEquals(
            SessionInfo("jwt", null, null, login.terminalId, merchant.english, merchant.arabic),
            hear { getUserSession(listener) }
        )

        // Another app logs in straight to the plugin, so it now holds that client and the SDK
        // reports busy with its package name.
        PaymentPlugin.handle(Bundle().apply {
            putInt("requestCommand", 1)
            putString("jwt", "other")
            putString("clientPackageName", "com.other.pos")
        })
        assertEquals("busy: Already connected to com.other.pos", hear { getUserSession(listener) })
    }

    @Test
    fun `logout clears the stored session, a second logout is AlreadyLoggedOut`() {
        PaymentPlugin.install(app, pkg)
        hear { setup(listener) }

        assertEquals("logout completed", hear { logout(listener) })
        assertNull(PaymentPlugin.currentLogin)
        // Logout stores empty strings for both keys; the keys are not removed, since a null
        // default would otherwise come back.
        assertEquals("", prefs.getString("login_session_uuid", null))
        assertEquals("", prefs.getString("terminal_id", null))

        assertEquals(LogoutFailure.AlreadyLoggedOut, hear { logout(listener) })
    }

    @Test
    fun `after updateAuthentication the next login sends the new credentials`() {
        PaymentPlugin.install(app, pkg)
        hear { setup(listener) }

        // Changing credentials sends nothing on its own; only the next setup logs in with them.
        // logins keeps both logins in order.
        weldaRia.updateAuthentication(AuthenticationData.Email("sara@shop.sa", "T0000042"))
        assertEquals("setup completed", hear { setup(listener) })
        assertEquals(
            listOf(PaymentPlugin.Credentials(jwt = "jwt"), PaymentPlugin.Credentials(email = "sara@shop.sa", tid = "T0000042")),
            PaymentPlugin.logins.map { it.credentials }
        )
    }

    @Test
    fun `work started after close never reaches a listener`() {
        PaymentPlugin.install(app, pkg)
        // The instance is closed before any call, so nothing below may start work.
        weldaRia.close()

        weldaRia.setup(listener)
        weldaRia.getUserSession(listener)
        weldaRia.logout(listener)
        weldaRia.getTransactionByUuid("t-1", listener = listener)
        // With no callback to wait for, the device is run for a full second of wall time to give
        // any stray work a chance to appear.
        val end = System.currentTimeMillis() + 1_000
        Device.pump(until = { System.currentTimeMillis() > end })

        assertEquals(emptyList<Any>(), heard)
        assertEquals(emptyList<Int>(), commands())
    }

    // ------------------------------------------------------------------- rules the jobs rest on

    @Test
    fun `the session stored at login is kept and used by the next SDK instance without a new login`() {
        PaymentPlugin.install(app, pkg)
        hear { setup(listener) }
        val login = PaymentPlugin.currentLogin!!
        assertEquals(login.uuid, prefs.getString("login_session_uuid", null))
        assertEquals(login.terminalId, prefs.getString("terminal_id", null))

        weldaRia.close()
        // A new instance with no setup of its own; it must pick the session up from the stored
        // preferences.
        weldaRia = build()
        assertEquals(
            GetDataFailure.FailureMessage("transaction t-1 not found"),
            hear { getTransactionByUuid("t-1", listener = listener) }
        )
        // Only the login from before and one command 8 for the lookup: the new instance did not
        // log in again.
        assertEquals(listOf(1, 8), commands())
        // The lookup carries the uuid stored at login.
        assertEquals(login.uuid, PaymentPlugin.lastRequest?.getString("loginSessionUuid"))
    }

    @Test
    fun `install-then-retry ends in each operation's NOT_INSTALLED failure when the store never installs`() {
        AppStore.neverInstall = true
        weldaRia.getTransactionByUuid("t-1", listener = listener)
        weldaRia.getUserSession(listener)
        weldaRia.logout(listener)
        // Each of the three calls opens the store once, so all three waits are pending before the
        // clock moves.
        storeWaitRunsOut(3)
        Device.pump(until = { heard.size == 3 })

        val notInstalled = listOf(StatusCheckError.NOT_INSTALLED)
        // They are compared as a set because the three failures may arrive in any order. Logout
        // has its own NotInstalled, while the other two wrap NOT_INSTALLED in InvalidStatus.
        assertEquals(
            setOf(GetDataFailure.InvalidStatus(notInstalled), SessionFailure.InvalidStatus(notInstalled), LogoutFailure.NotInstalled),
            heard.toSet()
        )
        assertTrue(PaymentPlugin.requests.isEmpty())
    }
}
