/*
 * Routes each payment-plugin operation of the SDK to a separately installed plugin app and sends
 * the plugin's answers to caller listeners. Construction picks the plugin package for the data
 * environment, restores the stored session and terminal id from shared preferences, and pushes the
 * UI, network and dev settings into ServiceCommunication. Most operations follow one pattern:
 * reject Android below O, call ServiceCommunication on the IO dispatcher when the plugin is
 * installed and no update is flagged, and otherwise run an install-required path on Main. A
 * response that asks for an update sets the shared update flag, so later calls also take the
 * install path until the flag is cleared. Subclasses supply install(), and login and logout keep
 * the stored session in step with the plugin.
 */
package io.weldaria.sdk_internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.CheckSessionListener
import io.weldaria.sdk.utils.listeners.CompatibilityListener
import io.weldaria.sdk.utils.listeners.DismissListener
import io.weldaria.sdk.utils.listeners.GetReconcileListener
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import io.weldaria.sdk.utils.listeners.LogoutListener
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.ReversalListener
import io.weldaria.sdk.utils.listeners.SessionListener
import io.weldaria.sdk.utils.listeners.SetupListener
import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.hiddenApp.ServiceCommunication
import io.weldaria.sdk_internal.utils.shareUrl.startShareUrlService
import io.weldaria.sdk_internal.utils.shareUrl.stopShareUrlService
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import w2.u_2

/**
 * Every recovery helper and handler receives this instance as base. The constructor parameters
 * that are not properties are used only while the instance is being built.
 */
internal abstract class WeldaRiaLogicBase(
    private val context: Context,
    private val authenticationData: AuthenticationData,
    private val locale: Locale,
    dataEnvironment: DataEnvironments,
    uiConfiguration: UIConfiguration,
    loadingUi: Boolean,
    networkConfiguration: NetworkConfiguration,
    devApi: DevApi
) {
    init {

        // The job runs on its own unscoped IO coroutine and is never joined, so construction does
        // not wait for it and the calls may finish after any other method has started.
        CoroutineScope(Dispatchers.IO).launch {
            // Any Throwable from the two calls is swallowed, so a failure here never reaches the
            // caller or stops construction.
            try {

                u_2.d(context).a()
                u_2.d(context).f()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * This must be set before the second init block, because Kotlin runs initializers in
     * declaration order and that block passes paymentPlugin to ServiceCommunication.
     */
    protected val paymentPlugin =
        backwardSupportPluginPackageName(dataEnvironment)

    /**
     * Both fields hold the values last persisted by updateLoginSession and are read by every
     * plugin call. loginSession is null until a session is stored and becomes an empty string
     * after logout.
     */
    private var terminalId: String?
    private var loginSession: String?

    init {
        // This reads through the sharedPreferences getter declared further down. It works this
        // early because the getter has no backing field and needs only context. A missing key
        // gives an empty string, not null.
        terminalId = sharedPreferences.getString(TERMINAL_ID, "")
        loginSession = sharedPreferences.getString(LOGIN_SESSION_UUID, null)

        // ServiceCommunication keeps these settings itself, so they are set once here and not
        // passed again with each request.
        ServiceCommunication.setConfigurationValue(
            paymentPlugin,
            loadingUi,
            uiConfiguration,
            networkConfiguration,
            devApi
        )
    }

    /**
     * Picks the package name that every plugin call and the install check use. Because the when
     * has no else branch, the compiler ensures these branches cover every DataEnvironments value.
     */
    private fun backwardSupportPluginPackageName(dataEnvironment: DataEnvironments): String {
        return when (dataEnvironment) {
            // For these environments the package name is returned without checking whether it is
            // installed.
            DataEnvironments.SANDBOX,
            DataEnvironments.TESTING -> dataEnvironment.pluginPackageName

            // For these environments the environment's package is used only if the package manager
            // finds it. Otherwise the fixed fallback package is used, so a device that has only
            // that package still reaches a plugin.
            DataEnvironments.PRODUCTION, DataEnvironments.STAGING -> {
                try {
                    context.packageManager.getPackageInfo(dataEnvironment.pluginPackageName, 0)
                    dataEnvironment.pluginPackageName
                } catch (e: PackageManager.NameNotFoundException) {
                    "io.weldaria.softpos"
                }
            }
        }
    }

    /**
     * These flags start false and change only through the protected setters. isUpdateNeeded is set
     * when the plugin answers that it needs an update, and install() clears it once updated.
     */
    private var isUpdateNeeded = false
    private var isForceUpdate = false

    /**
     * This is the negation of the isPackageExist() && !isUpdateNeeded guard used by the other
     * operations. Only setup calls it.
     */
    private fun isInstallRequired(): Boolean {
        return (!isPackageExist() || isUpdateNeeded)
    }

    /**
     * Called on Main by setup. A true result lets setup go on to setupAuthenticated, and false
     * makes it report SetupFailure.NotInstalled.
     */
    internal abstract suspend fun install(): Boolean
    /**
     * This checks paymentPlugin as fixed at construction and is asked again on every operation, so
     * installing or removing the plugin while the app runs changes the routing of the next call.
     */
    protected fun isPackageExist() = try {
        context.packageManager.getPackageInfo(
            paymentPlugin,
            0
        ); true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    protected fun isUpdateNeeded(): Boolean = isUpdateNeeded

    protected fun isForceUpdate(): Boolean = isForceUpdate

    /**
     * Setting this to true sends every guarded operation to its install-required path until it is
     * set back to false.
     */
    protected fun setUpdateNeeded(updateNeeded: Boolean) {
        isUpdateNeeded = updateNeeded
    }

    protected fun setForceUpdate(isForceUpdate: Boolean) {
        this.isForceUpdate = isForceUpdate
    }

    /**
     * Each access asks the Context for the preferences again rather than caching them. Every read
     * and write in this class goes through the same private file name.
     */
    protected val sharedPreferences: SharedPreferences
        get() = context.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE)

    /**
     * commit() writes synchronously and blocks the calling thread, which is why the
     * ApplySharedPref lint warning is suppressed.
     */
    @SuppressLint("ApplySharedPref")
    private fun updateLoginSession(loginSessionUuid: String?, terminalUuid: String) {
        // The two keys are written in two separate commits, so if the process stops between them
        // the stored session and terminal id can disagree.
        sharedPreferences.edit().putString(LOGIN_SESSION_UUID, loginSessionUuid).commit()
        sharedPreferences.edit().putString(TERMINAL_ID, terminalUuid).commit()
        // The fields are updated after the writes, so the next plugin call uses the new session
        // without reading preferences again.
        loginSession = loginSessionUuid
        terminalId = terminalUuid
    }

    /**
     * Android O is API 26. Every guarded operation and the compatibility check rejects devices
     * below it first.
     */
    private fun isSupportedSdk(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * Asks the plugin for the current user session. The answer bundle goes to handleCheckSession,
     * which calls the listener.
     */
    suspend fun getUserSession(
        listener: CheckSessionListener
    ) {
        // This handler runs on Main and receives this instance together with the listener.
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                handleSessionInstallRequired(
                    this@WeldaRiaLogicBase,
                    listener
                )
            }
        }
        when {
            // Branch order matters. The SDK check comes first, so an old device reports an
            // unsupported version and never reaches the install path.
            !isSupportedSdk() -> handleUnsupportedVersion(
                listener
            )

            // The plugin is called only when it is installed and no update has been flagged. A
            // missing plugin or a pending update both fall through to the install path.
            isPackageExist() && !isUpdateNeeded -> withContext(Dispatchers.IO) {
                ServiceCommunication.getUserSession(
                    context,

                    { bundle ->
                        handleCheckSession(bundle, listener)
                    }
                )
            }

            else -> installRequired()
        }
    }

    /**
     * Ensures the plugin is installed and up to date, then starts the authenticated setup flow on
     * Main.
     */
    suspend fun setup(
        enableUiDismiss: Boolean,
        setupListener: SetupListener
    ) {
        // The suspend lambda switches to Main itself, so setupAuthenticated runs on Main on both
        // branches below.
        val setupUserSession = suspend {
            withContext(Dispatchers.Main) {
                setupAuthenticated(
                    enableUiDismiss,
                    setupListener
                )
            }
        }
        // Unlike the other operations, setup does not check the SDK level before deciding whether
        // to install.
        if (isInstallRequired()) {
            withContext(Dispatchers.Main) {
                // install() runs on Main. If it returns false, setupAuthenticated is never called
                // and the listener receives only NotInstalled.
                if (install()) {
                    setupUserSession()
                } else {
                    setupListener.onSetupFailed(SetupFailure.NotInstalled)
                }
            }
        } else {
            setupUserSession()
        }
    }

    /**
     * Logs in through the plugin with the stored session and the constructor's authentication
     * data. Unlike most operations, login checks neither the SDK level nor whether the plugin is
     * installed before calling ServiceCommunication, and it stays on the caller's dispatcher.
     */
    suspend fun login(
        finishTimeOut: Long = 30,
        enableUiDismiss: Boolean,
        onSuccess: suspend () -> Unit,
        onInvalidStatus: suspend (List<StatusCheckError>) -> Unit,
        onError: suspend (errorTitle: String) -> Unit
    ) {

        // The update flag is set before this handler runs, so any other call made meanwhile also
        // takes its install path. The handler receives the same callbacks, so it can report the
        // result of the original login.
        val loginInstall: suspend () -> Unit = {
            setUpdateNeeded(true)
            withContext(Dispatchers.Main) {

                handleLoginPluginUpdateRequired(
                    base = this@WeldaRiaLogicBase,
                    finishTimeOut = finishTimeOut,
                    enableUiDismiss = enableUiDismiss,
                    onSuccess = onSuccess,
                    onInvalidStatus = onInvalidStatus,
                    onError = onError
                )
            }
        }

        // The new session and terminal id are persisted before onSuccess runs, so any call that
        // onSuccess starts already uses the new session.
        val onLoginSuccess: suspend (loginSessionUuid: String?, terminalUuid: String) -> Unit =
            { loginSessionUuid, terminalUuid ->
                updateLoginSession(
                    loginSessionUuid = loginSessionUuid,
                    terminalUuid = terminalUuid
                )
                onSuccess()
            }
        // On the first login loginSession is null, because no session has been stored yet.
        ServiceCommunication.login(
            context = context,
            loginSessionUuid = loginSession,
            data = authenticationData,
            locale = locale,
            finishTimeOut = finishTimeOut,
            enableUiDismiss = enableUiDismiss,
            { bundle ->
                handleLogin(
                    bundle,
                    onSuccessLoginReturnUuid = onLoginSuccess,
                    onInvalidStatus = onInvalidStatus,
                    onError = onError,
                    onPluginUpdateRequired = loginInstall
                )
            }
        )
    }

    /**
     * Logs out through the plugin. On success both the session and the terminal id are stored as
     * empty strings.
     */
    suspend fun logout(
        enableUiDismiss: Boolean,
        listener: LogoutListener
    ) {
        // After a logout the next start reads back empty strings rather than null, because the
        // keys still exist in preferences.
        val onLogoutSuccess: () -> Unit = {
            updateLoginSession(loginSessionUuid = "", terminalUuid = "")
        }
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                handleLogoutInstallRequired(
                    base = this@WeldaRiaLogicBase,
                    enableUiDismiss = enableUiDismiss,
                    listener = listener
                )
            }
        }
        when {
            // This is the same routing as getUserSession: unsupported version, then a direct
            // plugin call, then the install-required handler on Main.
            !isSupportedSdk() -> LogoutUnsupportedVersionAction(listener).execute()
            isPackageExist() && !isUpdateNeeded ->
                withContext(Dispatchers.IO) {
                    ServiceCommunication.logout(
                        context = context,
                        loginSessionUuid = loginSession,
                        enableUiDismiss = enableUiDismiss,
                        { bundle -> handleLogout(bundle, onLogoutSuccess, listener) }
                    )
                }

            else -> installRequired()
        }
    }

    /**
     * Reports whether the device can read NFC. The listed models count as supported whether or not
     * an adapter is found. Other models need a default NfcAdapter from the platform.
     */
    private fun nfcSupported(): Boolean {
        // The comparison is exact and case-sensitive, which is why both "P12" and "p12" appear in
        // the list.
        return when (Build.MODEL) {
            "S680",
            "UN20",
            "T2",
            "X800",
            "S30",
            "F300",
            "F600",
            "F20",
            "P3",
            "P8",
            "P12",
            "N910 Pro",
            "rk3399-Android10",
            "e7",
            "e11",
            "e5",
            "P5",
            "p12" -> true

            else -> NfcAdapter.getDefaultAdapter(context) != null
        }
    }

    /**
     * Runs a payment session identified by sessionId. requestId may be null and is sent to the
     * plugin as the local transaction id.
     */
    suspend fun paymentSession(
        sessionId: String,
        requestId: UUID?,
        finishTimeOut: Long,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableUiDismiss: Boolean,
        listener: SessionListener
    ) {
        // Captures every request argument, so SessionInstallRequiredAction is built with the same
        // session request the caller made.
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                SessionInstallRequiredAction(
                    base = this@WeldaRiaLogicBase,
                    sessionId = sessionId,
                    requestId = requestId,
                    finishTimeOut = finishTimeOut,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    enableUiDismiss = enableUiDismiss,
                    listener = listener
                ).execute()
            }
        }
        // Used when the plugin reports that the session is not authenticated. It runs on Main with
        // the same request arguments.
        val notAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                PaymentSessionNotAuthenticatedAction(
                    base = this@WeldaRiaLogicBase,
                    enableUiDismiss = enableUiDismiss,
                    sessionId = sessionId,
                    requestId = requestId,
                    finishTimeOut = finishTimeOut,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    listener = listener
                ).execute()
            }
        }

        when {
            // Unsupported-version handling goes straight to the listener without any plugin call.
            !isSupportedSdk() -> paymentSessionOnUnsupportedVersion(listener)
            isPackageExist() && !isUpdateNeeded -> withContext(Dispatchers.IO) {
                // No transaction uuid is passed for a session, so the plugin receives null.
                ServiceCommunication.session(
                    context = context,
                    loginSessionUuid = loginSession,
                    transactionUuid = null,
                    sessionId = sessionId,
                    localTransactionId = requestId,
                    finishTimeOut = finishTimeOut,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    enableReversal = enableReversal,
                    { bundle ->
                        PaymentSessionResponseHandler(
                            notAuthenticated,
                            { setUpdateNeeded(true); installRequired() },
                            listener
                        ).handle(bundle)
                    }
                )
            }
            else -> installRequired()
        }
    }

    /**
     * Asks the plugin to reverse a transaction. transactionUuid is passed through unchanged and
     * may be null.
     */
    suspend fun reversal(
        transactionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        listener: ReversalListener
    ) {
        // The install and not-authenticated helpers both receive every reversal argument, so they
        // can act on the same request.
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reversalInstallRequired(
                    base = this@WeldaRiaLogicBase,
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }
        val notAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reversalNotAuthenticated(
                    base = this@WeldaRiaLogicBase,
                    enableUiDismiss = enableUiDismiss,
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        when {
            !isSupportedSdk() -> reversalUnsupportedVersion(listener)
            // The response handler gets two recovery paths. One is the not-authenticated lambda,
            // and the other sets the update flag before running the install path.
            isPackageExist() && !isUpdateNeeded -> withContext(Dispatchers.IO) {
                ServiceCommunication.reversal(
                    context = context,
                    loginSessionUuid = loginSession,
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    finishTimeOut = finishTimeOut,
                    locale = locale,
                    { bundle ->
                        reversalResponseHandler(
                            bundle,
                            notAuthenticated,
                            { setUpdateNeeded(true); installRequired() },
                            listener
                        )
                    }
                )
            }
            else -> installRequired()
        }
    }

    /**
     * Starts a purchase for amount, passed unchanged as a Long. The remaining flags control the
     * plugin's receipt, reversal and dismiss UI.
     */
    suspend fun purchase(
        requestId: UUID?,
        amount: Long,
        customerReferenceNumber: String?,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        listener: PurchaseListener
    ) {

        // Unlike most operations, the purchase recovery helpers are not given this instance as
        // base.
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                purchaseOnInstallRequired(
                    requestId = requestId,
                    amount = amount,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    enableUiDismiss = enableUiDismiss,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        val notAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                purchaseOnNotAuthenticated(
                    enableUiDismiss = enableUiDismiss,
                    requestId = requestId,
                    amount = amount,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        when {
            !isSupportedSdk() -> purchaseOnUnsupportedVersion(listener)

            isPackageExist() && !isUpdateNeeded -> withContext(Dispatchers.IO) {
                // Purchase and refund share ServiceCommunication.payment. For a purchase the
                // payment type is fixed to "purchase", there is no original transaction or admin
                // PIN, and the editable refund amount UI is always off.
                ServiceCommunication.payment(
                    context = context,
                    loginSessionUuid = loginSession,
                    localTransactionId = requestId,
                    paymentType = "purchase",
                    amount = amount,
                    transactionUuid = null,
                    customerReferenceNumber = customerReferenceNumber,
                    enableUiDismiss = enableUiDismiss,
                    enableReversal = enableReversal,
                    enableReceiptUi = enableReceiptUi,
                    enableEditableRefundAmountUi = false,
                    finishTimeOut = finishTimeOut,
                    adminPin = null,
                    locale = locale,
                    callback = { bundle ->
                        purchaseResponse(
                            bundle,
                            notAuthenticated,
                            { setUpdateNeeded(true); installRequired() },
                            listener
                        )
                    }
                )
            }
            else -> installRequired()
        }
    }

    /**
     * Refunds amount against transactionUuid through the same payment call that purchase uses, but
     * with payment type "refund". adminPin and the editable refund amount UI flag come from the
     * caller.
     */
    suspend fun refund(
        requestId: UUID?,
        amount: Long,
        transactionUuid: String?,
        customerReferenceNumber: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        enableEditableRefundAmountUi: Boolean,
        enableReversal: Boolean,
        finishTimeOut: Long,
        adminPin: String?,
        listener: RefundListener
    ) {

        // Every refund argument is captured, so refundAfterInstall receives the same refund
        // request the caller made.
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                refundAfterInstall(
                    base = this@WeldaRiaLogicBase,
                    requestId = requestId,
                    amount = amount,
                    transactionUuid = transactionUuid,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    enableEditableRefundAmountUi = enableEditableRefundAmountUi,
                    enableReversal = enableReversal,
                    finishTimeOut = finishTimeOut,
                    adminPin = adminPin,
                    listener = listener
                )
            }
        }
        // Used when the plugin reports that the caller is not authenticated. loginThenRefund
        // receives the full refund request on Main.
        val notAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                loginThenRefund(
                    base = this@WeldaRiaLogicBase,
                    enableUiDismiss = enableUiDismiss,
                    requestId = requestId,
                    amount = amount,
                    transactionUuid = transactionUuid,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableEditableRefundAmountUi = enableEditableRefundAmountUi,
                    enableReversal = enableReversal,
                    finishTimeOut = finishTimeOut,
                    adminPin = adminPin,
                    listener = listener
                )
            }
        }

        when {
            !isSupportedSdk() -> refundUnsupportedVersion(listener)
            isPackageExist() && !isUpdateNeeded -> withContext(Dispatchers.IO) {
                // These are the same ServiceCommunication.payment arguments as purchase, except
                // that the type, transaction uuid, admin PIN and editable amount flag are taken
                // from the caller.
                ServiceCommunication.payment(
                    context = context,
                    loginSessionUuid = loginSession,
                    localTransactionId = requestId,
                    paymentType = "refund",
                    amount = amount,
                    locale = locale,
                    transactionUuid = transactionUuid,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    enableEditableRefundAmountUi = enableEditableRefundAmountUi,
                    enableUiDismiss = enableUiDismiss,
                    finishTimeOut = finishTimeOut,
                    adminPin = adminPin,
                    callback = { bundle ->
                        refundResponseBundle(
                            bundle,
                            notAuthenticated,
                            { setUpdateNeeded(true); installRequired() },
                            listener
                        )
                    }
                )
            }
            else -> installRequired()
        }
    }

    /**
     * Fetches one transaction by uuid. The plugin's answer is passed to onTransactionBundle, which
     * calls the listener or one of the two recovery lambdas.
     */
    suspend fun getTransactionByUuid(
        transactionUuid: String,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        listener: GetTransactionListener
    ) {
        // The install and login helpers receive the same uuid, receipt flag and timeout as the
        // original request.
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                installThenGetTransaction(
                    base = this@WeldaRiaLogicBase,
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }
        val notAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                loginAndRetryTransaction(
                    base = this@WeldaRiaLogicBase,
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        when {
            // This is the same SDK-first routing as the other operations. Here the unsupported
            // case is reported through reportUnsupportedVersion.
            !isSupportedSdk() -> reportUnsupportedVersion(listener)
            isPackageExist() && !isUpdateNeeded -> withContext(Dispatchers.IO) {
                ServiceCommunication.getTransactionByUuid(
                    context = context,
                    loginSessionUuid = loginSession,
                    transactionUuid = transactionUuid,
                    locale = locale,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    callback = { bundle ->
                        onTransactionBundle(
                            listener = listener,
                            bundle = bundle,
                            onNotAuthenticated = notAuthenticated,
                            onInstallRequired = { setUpdateNeeded(true); installRequired() }
                        )
                    }
                )
            }

            else -> installRequired()
        }
    }


    /**
     * Fetches one page of transactions. The date bounds and the customer reference filter are
     * nullable and passed to the plugin unchanged.
     */
    suspend fun getTransactionsList(
        page: Int,
        pageSize: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        customerReferenceNumber: String?,
        listener: GetTransactionPageListener
    ) {
        // The handler objects here are built and then invoked directly with (), rather than
        // through a named method.
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                InstallRequiredTransactionListHandler(
                    base = this@WeldaRiaLogicBase,
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    customerReferenceNumber = customerReferenceNumber,
                    listener = listener
                )()
            }
        }
        // The not-authenticated path gets the same page, page size, date range and reference
        // filter, so it is built with the original query.
        val notAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                NotAuthenticatedTransactionListHandler(
                    base = this@WeldaRiaLogicBase,
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    customerReferenceNumber = customerReferenceNumber,
                    listener = listener
                )()
            }
        }
        when {
            // The unsupported-version handler is built with only the listener and invoked at once,
            // on the caller's dispatcher.
            !isSupportedSdk() -> UnsupportedVersionHandler(listener)()
            isPackageExist() && !isUpdateNeeded -> withContext(Dispatchers.IO) {
                ServiceCommunication.getTransactionsList(
                    context = context,
                    loginSessionUuid = loginSession,
                    startDate = startDate,
                    endDate = endDate,
                    page = page,
                    pageSize = pageSize,
                    locale = locale,
                    customerReferenceNumber = customerReferenceNumber,
                    callback = { bundle ->
                        TransactionListPageResponseHandler(
                            listener = listener,
                            onNotAuthenticated = notAuthenticated,
                            onInstallRequired = { setUpdateNeeded(true); installRequired() }
                        )(bundle)
                    }
                )
            }

            else -> installRequired()
        }
    }


    /**
     * Fetches one reconciliation by uuid. Each path uses an object whose run() does the work, and
     * the response handler's run() receives the plugin bundle.
     */
    suspend fun getReconciliationByUuid(
        reconciliationUuid: String,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        listener: GetReconcileListener
    ) {
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                InstallRequiredReconcile(
                    base = this@WeldaRiaLogicBase,
                    reconciliationUuid = reconciliationUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                ).run()
            }
        }
        val notAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                NotAuthenticatedReconcile(
                    base = this@WeldaRiaLogicBase,
                    reconciliationUuid = reconciliationUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                ).run()
            }
        }
        when {
            // Unsupported-version handling runs here without switching to Main, unlike the install
            // and not-authenticated paths.
            !isSupportedSdk() -> UnsupportedVersionReconcile(listener).run()
            isPackageExist() && !isUpdateNeeded -> withContext(Dispatchers.IO) {
                ServiceCommunication.getReconciliationByUuid(
                    context = context,
                    loginSessionUuid = loginSession,
                    reconciliationUuid = reconciliationUuid,
                    locale = locale,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    callback = { bundle ->
                        ReconcileResponseHandler(
                            listener = listener,
                            onNotAuthenticated = notAuthenticated,
                            onInstallRequired = { setUpdateNeeded(true); installRequired() }
                        ).run(bundle)
                    }
                )
            }
            else -> installRequired()
        }
    }


    /**
     * Fetches a page of reconciliations in the date range. The date bounds are nullable and passed
     * to the plugin unchanged.
     */
    suspend fun getReconciliationListPage(
        page: Int,
        pageSize: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        listener: GetReconciliationPageListener
    ) {
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                installThenGetReconciliationListPage(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    listener = listener
                )
            }
        }
        val notAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                loginThenGetReconciliationListPage(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    listener = listener
                )
            }
        }
        when {
            // Unsupported-version handling goes to notifyUnsupportedVersionOnMain without any
            // plugin call.
            !isSupportedSdk() -> notifyUnsupportedVersionOnMain(listener)
            isPackageExist() && !isUpdateNeeded -> withContext(Dispatchers.IO) {
                ServiceCommunication.getReconciliationListPage(
                    context = context,
                    loginSessionUuid = loginSession,
                    page = page,
                    startDate = startDate,
                    endDate = endDate,
                    pageSize = pageSize,
                    locale = locale,
                    callback = { bundle ->
                        handleReconciliationListPageResult(
                            listener = listener,
                            resultData = bundle,
                            onNotAuthenticated = notAuthenticated,
                            onInstallRequired = { setUpdateNeeded(true); installRequired() }
                        )
                    }
                )
            }

            else -> installRequired()
        }
    }

    /**
     * Asks the plugin to run a reconciliation under reconcileId. adminPin may be null and is sent
     * unchanged.
     */
    suspend fun reconcile(
        reconcileId: UUID,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        adminPin: String?,
        finishTimeOut: Long,
        listener: ReconcileListener
    ) {
        val installRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reconcileOnInstallRequired(
                    reconcileId = reconcileId,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    adminPin = adminPin,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }
        val notAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reconcileOnNotAuthenticated(
                    enableUiDismiss = enableUiDismiss,
                    reconcileId = reconcileId,
                    enableReceiptUi = enableReceiptUi,
                    adminPin = adminPin,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }
        when {
            !isSupportedSdk() -> reconcileOnUnsupportedVersion(listener)
            isPackageExist() && !isUpdateNeeded -> withContext(Dispatchers.IO) {
                // reconcileId is sent as the reconcile uuid. The response handler gets the usual
                // not-authenticated and flag-then-install recovery lambdas.
                ServiceCommunication.reconcile(
                    context = context,
                    reconcileUuid = reconcileId,
                    loginSessionUuid = loginSession,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    adminPin = adminPin,
                    finishTimeOut = finishTimeOut,
                    locale = locale,
                    callback = { bundle ->
                        reconcileResponse(
                            bundle,
                            onNotAuthenticated = notAuthenticated,
                            onInstallRequired = { setUpdateNeeded(true); installRequired() },
                            listener = listener
                        )
                    }
                )
            }

            else -> installRequired()
        }
    }

    /**
     * Asks the plugin to cancel a running request. There is no SDK or install check, and the call
     * goes to paymentPlugin directly on the IO dispatcher.
     */
    suspend fun requestCancel(
        cancelWithReverse: Boolean,
        requestId: String,
        listener: CancelListener
    ) {
        withContext(Dispatchers.IO) {
            // The caller's requestId is sent to the plugin as the transaction uuid.
            ServiceCommunication.requestCancel(
                withReverse = cancelWithReverse,
                transactionUuid = requestId,
                context = context,
                pluginPackageName = paymentPlugin,
                listener = listener
            )
        }
    }


    /**
     * Delegates to the package-level function of the same name, adding the stored context. timeout
     * is nullable and passed through as it is.
     */
    fun startShareUrlService(url: String, timeout: Long?, listener: ShareUrlServiceListener) {
        startShareUrlService(context, url, timeout, listener)
    }

    /**
     * Stops the share URL service started above, using the same stored context.
     */
    fun stopShareUrlService() {
        stopShareUrlService(context)
    }

    /**
     * Asks the plugin to dismiss its UI. Like requestCancel, it calls paymentPlugin directly on
     * the IO dispatcher with no version or install check.
     */
    suspend fun dismiss(listener: DismissListener) {
        withContext(Dispatchers.IO) {
            ServiceCommunication.dismiss(
                context,
                pluginPackageName = paymentPlugin,
                listener = listener
            )
        }
    }

    /**
     * Collects every compatibility problem the device has before reporting. On a device with no
     * problems, an empty list is passed on.
     */
    suspend fun deviceCompatibility(listener: CompatibilityListener) {
        val compatibilityErrors = ArrayList<DeviceCompatibility>()

        // The two checks are independent. For example, a device below Android O with no NFC
        // adapter and an unlisted model gets both UNSUPPORTED_ANDROID_SDK and UNSUPPORTED_NFC, in
        // that order.
        if (!isSupportedSdk()) {
            compatibilityErrors.add(DeviceCompatibility.UNSUPPORTED_ANDROID_SDK)
        }
        if (!nfcSupported()) {
            compatibilityErrors.add(DeviceCompatibility.UNSUPPORTED_NFC)
        }
        // Main.immediate runs the check at once, without re-dispatching, when the caller is
        // already on the main thread.
        withContext(Dispatchers.Main.immediate) {
            DeviceCompatibilityCheck(
                list = compatibilityErrors,
                listener = listener
            ).run()
        }
    }


    /**
     * The metadata is stored in ServiceCommunication, not in this instance. A null value is passed
     * through unchanged.
     */
    fun setProxyMetaData(metaData: String?) {
        ServiceCommunication.setProxyMetaData(metaData)
    }

    companion object {

        /**
         * These keys are written by updateLoginSession and read once in init, so renaming them
         * would lose sessions already stored on devices.
         */
        private const val LOGIN_SESSION_UUID = "login_session_uuid"
        private const val TERMINAL_ID = "terminal_id"
    }
}
