/*
 * Builds request bundles for a separate payment plugin app and hands them to
 * CommunicationActivity, and binds to the plugin's services to dismiss its UI or cancel a request.
 * Each request method fills a Bundle with its own extras and calls send. send adds a
 * RequestCommands id and the configuration held in this object's fields, then forwards the bundle
 * with the caller's callback. Every request reads those shared fields, so setConfigurationValue
 * must run before the first request; later setter calls replace earlier values. dismiss and
 * requestCancel skip send and bind a connection whose main-thread Handler turns the plugin's reply
 * Message into listener calls.
 */
package io.weldaria.sdk_internal.hiddenApp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.DismissListener
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

/**
 * A singleton, so its configuration fields hold one value for the whole process and every caller
 * sees the latest setter call.
 */
internal object ServiceCommunication {
    /**
     * lateinit: send reads it on every request, so a request made before setConfigurationValue
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var paymentPlugin: String
    /**
     * Stays null until setProxyMetaData is called, and send then puts a null entry under
     * proxyMetaData.
     */
    private var proxyMetaData: String? = null
    /**
     * lateinit like paymentPlugin, and send reads its text and id values on every request.
     */
    private lateinit var uiConfiguration: UIConfiguration
    private var loadingUi: Boolean = true
    private var networkConfiguration: NetworkConfiguration = NetworkConfiguration.DEFAULT
    /**
     * Both URLs start null, so posUrl and transactionUrl are sent as null entries until
     * setConfigurationValue supplies a DevApi.
     */
    private var devApi: DevApi = DevApi(null, null)

    // Adds the shared SDK configuration to the request bundle and hands it to CommunicationActivity.
    private fun send(
        context: Context,
        loginSessionUuid: String?,
        commands: RequestCommands,
        bundle: Bundle = Bundle(),
        enableUiDismiss: Boolean,
        callback: suspend (Bundle) -> Unit
    ) {
        // The shared keys are written after the caller's extras, so a request-specific entry using
        // any of these key names would be overwritten. Enum-like settings travel as their integer
        // id, and the request type travels the same way as commands.id.
        bundle.apply {
            putString("loginSessionUuid", loginSessionUuid)
            putString("clientPackageName", context.applicationContext.packageName)
            putBoolean("enableUiDismiss", enableUiDismiss)
            putString("paymentTextAr", uiConfiguration.paymentTextAr)
            putString("paymentTextEn", uiConfiguration.paymentTextEn)
            putInt("verticalUi", uiConfiguration.verticalUi.id)
            putInt("horizontalUi", uiConfiguration.horizontalUi.id)
            putInt("networkConfiguration", networkConfiguration.id)
            putString("posUrl", devApi.posUrl)
            putString("transactionUrl", devApi.transactionUrl)
            putBoolean("loadingUi", loadingUi)
            putInt("requestCommand", commands.id)
            putString("paymentPlugin", paymentPlugin)
            putString("sdkVersion", "112")
            putString("proxyMetaData", proxyMetaData)
        }
        CommunicationActivity.send(context, bundle, callback)
    }

    fun dismiss(
        context: Context,
        pluginPackageName: String,
        listener: DismissListener
    ) {
        // The Handler runs on the main looper, so listener.onDismiss runs on the main thread
        // whichever thread called dismiss. Bundle.getBoolean yields false when the reply has no
        // dismissStatus entry.
        val incomingHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msgFromPaymentPlugin: Message) {
                super.handleMessage(msgFromPaymentPlugin)
                val dismissStatus = msgFromPaymentPlugin.data.getBoolean("dismissStatus")
                listener.onDismiss(dismissStatus)
            }
        }

        val conn = DismissConnection(incomingHandler, listener)
        // The intent is matched by the action string and limited to the plugin's package.
        // BIND_AUTO_CREATE creates the service if it is not already running, and the application
        // context keeps the binding independent of any single Activity.
        val intent = Intent("dismissService")
        intent.setPackage(pluginPackageName)
        context.applicationContext.bindService(
            intent,
            conn,
            Context.BIND_AUTO_CREATE
        )
    }

    suspend fun getReconciliationByUuid(
        context: Context,
        loginSessionUuid: String?,
        reconciliationUuid: String?,
        locale: Locale,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        callback: suspend (Bundle) -> Unit,
    ) {
        // Lookup requests fix enableUiDismiss to true, while payment, login and similar requests
        // take it from the caller.
        send(
            context, loginSessionUuid, RequestCommands.GET_RECONCILIATION_BY_UUID, Bundle().apply {
                putString("reconciliationUuid", reconciliationUuid)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putLong("finishTimeOut", finishTimeOut)
                putString("localeLanguage", locale.language)
            }, true
        ) { callback(it) }
    }

    suspend fun getReconciliationListPage(
        context: Context,
        loginSessionUuid: String?,
        page: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        pageSize: Int,
        locale: Locale,
        callback: suspend (Bundle) -> Unit,
    ) {

        // The conversion uses the device's default zone, so 1970-01-01T03:00 on a device set to
        // UTC+3 becomes 0. A null date gives a null timestamp, and toString then sends the text
        // "null".
        val startTimestamp =
            startDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val endTimestamp =
            endDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()

        send(
            context, loginSessionUuid, RequestCommands.GET_RECONCILIATION_PAGE, Bundle().apply {
                putInt("page", page)
                putInt("pageSize", pageSize)
                putString("startDate", startTimestamp.toString())
                putString("endDate", endTimestamp.toString())
                putString("localeLanguage", locale.language)
            }, true
        ) { callback(it) }
    }

    suspend fun getTransactionByUuid(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        locale: Locale,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        callback: suspend (Bundle) -> Unit,
    ) {
        // Sends the uuid as given, with no lowercasing or validation, and a null uuid is stored as
        // a null entry.
        send(context, loginSessionUuid, RequestCommands.GET_TRANSACTION_BY_UUID, Bundle().apply {
            putString("transactionUuid", transactionUuid)
            putBoolean("enableReceiptUi", enableReceiptUi)
            putLong("finishTimeOut", finishTimeOut)
            putString("localeLanguage", locale.language)
        }, true) { callback(it) }
    }

    suspend fun getTransactionsList(
        context: Context,
        loginSessionUuid: String?,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        page: Int,
        pageSize: Int,
        locale: Locale,
        customerReferenceNumber: String?,
        callback: suspend (Bundle) -> Unit,
    ) {

        // This is the same default-zone conversion as in getReconciliationListPage, so a missing
        // date is again sent as the text "null".
        val startTimestamp =
            startDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val endTimestamp =
            endDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()

        send(
            context, loginSessionUuid, RequestCommands.GET_TRANSACTIONS_LIST, Bundle().apply {
                putInt("page", page)
                putString("startDate", startTimestamp.toString())
                putString("endDate", endTimestamp.toString())
                putInt("pageSize", pageSize)
                putString("localeLanguage", locale.language)
                putString("customerReferenceNumber", customerReferenceNumber)
            }, true
        ) { callback(it) }
    }

    /**
     * This method is not suspend and carries no session uuid and no extras, so send uses its
     * default empty Bundle.
     */
    fun getUserSession(
        context: Context,
        callback: suspend (Bundle) -> Unit,
    ) {
        send(
            context, loginSessionUuid = null, RequestCommands.CHECK_SESSION, enableUiDismiss = true,
            callback = { callback(it) })
    }

    suspend fun login(
        context: Context,
        loginSessionUuid: String?,
        data: AuthenticationData,
        locale: Locale,
        finishTimeOut: Long,
        enableUiDismiss: Boolean,
        callback: suspend (Bundle) -> Unit,
    ) {
        // The credential keys differ per subtype. Jwt puts only jwt, Email and Mobile each put
        // their identifier plus tid, and UserEnter and DeviceLinking put the string "true" rather
        // than a boolean.
        send(context, loginSessionUuid, RequestCommands.LOGIN, Bundle().apply {
            when (data) {
                is AuthenticationData.Jwt -> putString("jwt", data.jwt)
                is AuthenticationData.Email -> {
                    putString("email", data.email)
                    putString("tid", data.tid)
                }
                is AuthenticationData.Mobile -> {
                    putString("mobile", data.mobile)
                    putString("tid", data.tid)
                }
                is AuthenticationData.UserEnter -> {
                    putString("userEnter", "true")
                }
                is AuthenticationData.DeviceLinking -> {
                    putString("DeviceConnect", "true")
                }
            }
            // These two entries are added whatever kind of authentication data was given.
            putLong("finishTimeOut", finishTimeOut)
            putString("localeLanguage", locale.language)
        }, enableUiDismiss = enableUiDismiss) { callback(it) }
    }

    suspend fun logout(
        context: Context,
        loginSessionUuid: String?,
        enableUiDismiss: Boolean,
        callback: suspend (Bundle) -> Unit,
    ) {
        // Logout carries no extras of its own, only the session uuid and the configuration that
        // send adds.
        send(
            context,
            loginSessionUuid,
            RequestCommands.LOGOUT,
            enableUiDismiss = enableUiDismiss,
            callback = { callback(it) })
    }

    suspend fun payment(
        context: Context,
        loginSessionUuid: String?,
        localTransactionId: UUID?,
        paymentType: String?,
        amount: Long,
        locale: Locale,
        transactionUuid: String?,
        customerReferenceNumber: String?,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableEditableRefundAmountUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        adminPin: String?,
        callback: suspend (Bundle) -> Unit,
    ) {
        // Nullable inputs are stored as null entries rather than omitted. localTransactionId is
        // converted to text only when it is present.
        send(context, loginSessionUuid, RequestCommands.PAYMENT, Bundle().apply {
            putString("paymentType", paymentType)
            putString("localTransactionId", localTransactionId?.toString())
            putLong("amount", amount)
            putString("transactionUuid", transactionUuid)
            putLong("finishTimeOut", finishTimeOut)
            putString("customerReferenceNumber", customerReferenceNumber)
            putBoolean("enableReceiptUi", enableReceiptUi)
            putBoolean("enableReversal", enableReversal)
            putBoolean("enableEditableRefundAmountUi", enableEditableRefundAmountUi)
            putString("localeLanguage", locale.language)
            putString("adminPin", adminPin)
        }, enableUiDismiss = enableUiDismiss) { callback(it) }
    }

    suspend fun reconcile(
        context: Context,
        reconcileUuid: UUID?,
        loginSessionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        adminPin: String?,
        finishTimeOut: Long,
        locale: Locale,
        callback: suspend (Bundle) -> Unit,
    ) {
        send(
            context, loginSessionUuid, RequestCommands.RECONCILE, Bundle().apply {
                putString("reconcileUuid", reconcileUuid?.toString())
                putBoolean("enableReceiptUi", enableReceiptUi)
                putString("adminPin", adminPin)
                putString("localeLanguage", locale.language)
                putLong("finishTimeOut", finishTimeOut)
            }, enableUiDismiss = enableUiDismiss
        ) { callback(it) }
    }

    suspend fun requestCancel(
        withReverse: Boolean,
        transactionUuid: String,
        context: Context,
        pluginPackageName: String,
        listener: CancelListener
    ) {
        // Each reply triggers both listener callbacks, onCancel first and then
        // onCancelWithReverse. A status key missing from the reply reads as false.
        val incomingHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msgFromPaymentPlugin: Message) {
                super.handleMessage(msgFromPaymentPlugin)

                val cancelWithReverseStatus =
                    msgFromPaymentPlugin.data.getBoolean("cancelWithReverseStatus")
                val cancelStatus =
                    msgFromPaymentPlugin.data.getBoolean("cancelStatus")

                listener.onCancel(cancelStatus)
                listener.onCancelWithReverse(cancelWithReverseStatus)
            }
        }
        // The connection is created before the check below but is used only when the binding
        // happens.
        val conn =
            CancelConnection(
                incomingHandler,
                withReverse,
                transactionUuid,
                listener
            )

        // Only the request currently running in CommunicationActivity can be cancelled.
        if (CommunicationActivity.requestId == transactionUuid.lowercase()) {
            // The check above lowercases only the argument, so a match needs requestId to hold the
            // lowercase form; for example, an argument of "AB12" matches a requestId of "ab12".
            val intent = Intent("pluginService")
            intent.setPackage(pluginPackageName)
            context.applicationContext.bindService(
                intent,
                conn,
                Context.BIND_AUTO_CREATE
            )
        } else {
            // No binding is made here, so the listener gets only onCancelFailure and never
            // onCancel or onCancelWithReverse.
            listener.onCancelFailure(CancelFailure.GeneralFailure("there is no transaction to cancel"))
        }
    }

    suspend fun reversal(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        locale: Locale,
        callback: suspend (Bundle) -> Unit,
    ) {
        // A reversal targets a transaction by transactionUuid, and, unlike the lookups, whether
        // the UI can be dismissed comes from the caller.
        send(
            context, loginSessionUuid, RequestCommands.REVERSE, Bundle().apply {
                putString("transactionUuid", transactionUuid)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putString("localeLanguage", locale.language)
                putLong("finishTimeOut", finishTimeOut)
            },enableUiDismiss =  enableUiDismiss,
        ) { callback(it) }
    }

    suspend fun session(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        sessionId: String?,
        localTransactionId: UUID?,
        finishTimeOut: Long,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        enableReversal: Boolean,
        callback: suspend (Bundle) -> Unit,
    ) {
        // Unlike the other builders that send a language, this one takes no Locale and puts no
        // localeLanguage entry.
        send(context, loginSessionUuid, RequestCommands.SESSION, Bundle().apply {
            putString("transactionUuid", transactionUuid)
            putString("sessionId", sessionId)
            putString("localTransactionId", localTransactionId?.toString())
            putLong("finishTimeOut", finishTimeOut)
            putBoolean("enableReceiptUi", enableReceiptUi)
            putBoolean("enableReversal", enableReversal)
        }, enableUiDismiss = enableUiDismiss) { callback(it) }
    }

    /**
     * Replaces all five shared settings in one call, leaving proxyMetaData as it was, and affects
     * only requests sent afterwards.
     */
    fun setConfigurationValue(
        setPaymentPlugin: String,
        loadingUi: Boolean,
        setUIConfiguration: UIConfiguration,
        setNetworkConfiguration: NetworkConfiguration,
        setDevApi: DevApi
    ) {
        paymentPlugin = setPaymentPlugin
        // Qualified with the object name because the loadingUi parameter shadows the field.
        ServiceCommunication.loadingUi = loadingUi
        uiConfiguration = setUIConfiguration
        networkConfiguration = setNetworkConfiguration
        devApi = setDevApi
    }

    fun setProxyMetaData(proxyMetaData: String?) {
        // The parameter shadows the field, hence the qualification. Passing null clears any
        // earlier value.
        ServiceCommunication.proxyMetaData = proxyMetaData
    }
}
