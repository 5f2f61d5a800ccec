package io.weldaria.sdk

import android.annotation.SuppressLint
import android.content.Context

import io.weldaria.sdk.utils.PaymentText
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.CompatibilityFailure
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.DismissFailure
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.UIPosition
import io.weldaria.sdk.utils.enums.VerticalUI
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

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID

/**
 * WeldaRia SDK main class for handling payment operations
 * @param context Application context
 * @param authenticationData Authentication credentials for the SDK
 * @param locale Locale for formatting and language (default: system locale)
 * @param environments Target environment (default: STAGING)
 * @param uiPosition UI position on screen (default: DEFAULT)
 * @param paymentText Payment text in Arabic and English
 * @param loadingUi Whether to show loading UI (default: true)
 * @param networkConfiguration Network settings (default: DEFAULT)
 * @param devApi Development API settings
 */
class WeldaRia private constructor(
    private val context: Context,
    private var authenticationData: AuthenticationData,
    private val locale: Locale,

    environments: Environments,

    uiPosition: UIPosition,
    paymentText: PaymentText,

    private val loadingUi: Boolean,
    private val networkConfiguration: NetworkConfiguration,
    private val devApi: DevApi
) {

    @JvmOverloads
    constructor(
        context: Context,
        authenticationData: AuthenticationData,
        locale: Locale = Locale.getDefault(),
        environment: Environments = Environments.STAGING,
        uiPosition: UIPosition = UIPosition.DEFAULT,
        paymentText: PaymentText = PaymentText(),
        loadingUi: Boolean = true
    ) : this(
        context,
        authenticationData,
        locale,
        environment,
        uiPosition,
        paymentText,
        loadingUi,
        NetworkConfiguration.DEFAULT,
        DevApi(null, null)
    )

    /**
     * A failure in one launch ends that launch alone. close() cancels this Job, which stops work
     * started by this instance only.
     */
    private val job = SupervisorJob()

    /**
     * Work runs on Dispatchers.Default, so calls return immediately and results arrive later
     * through the listeners.
     */
    private val scope = CoroutineScope(Dispatchers.Default + job)

    /**
     * After the scope is cancelled, later launches in this instance never start their block and
     * never call the listener. The shared logic is cleared for every instance, not just this one.
     */
    fun close() {
        scope.cancel()
        deleteWeldaRiaLogic()
    }

    fun deviceCompatibility(listener: CompatibilityListener) {
        // The handler maps any exception thrown by the logic to the listener's failure callback.
        // It may run on a Default dispatcher thread, not the main thread. This one drops the
        // throwable.
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onDeviceIncompatible(CompatibilityFailure.GeneralFailure)
            }
        ) {
            weldaRiaLogic.deviceCompatibility(listener)
        }
    }

    fun dismiss(listener: DismissListener) {
        // Unlike most operations, the failure carries throwable.toString() so the cause reaches
        // the caller.
        scope.launch(
            CoroutineExceptionHandler { _, throwable ->
                listener.onDismissFailure(DismissFailure.GeneralFailure(throwable.toString()))
            }
        ) {
            weldaRiaLogic.dismiss(listener)
        }
    }

    /**
     * Runs when the garbage collector reclaims this object. Because close() clears the shared
     * logic, another live WeldaRia instance will rebuild it on its next call.
     */
    protected fun finalize() {
        close()
    }

    
    /**
     * Gets reconciliation details by UUID
     * @param reconciliationUuid Reconciliation UUID
     * @param enableReceiptUi Whether to show receipt UI (default: false)
     * @param finishTimeOut Timeout (default: 30)
     * @param listener Callback for reconciliation result
     */
    fun getReconciliationByUuid(
        reconciliationUuid: String,
        enableReceiptUi: Boolean = false,
        finishTimeOut: Long = 30,
        listener: GetReconcileListener
    ) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onFailure(GetDataFailure.GeneralFailure)
            }
        ) {
            weldaRiaLogic.getReconciliationByUuid(
                reconciliationUuid,
                enableReceiptUi,
                finishTimeOut,
                listener
            )
        }
    }

    
    /**
     * Gets paginated reconciliation list
     * @param page Page number
     * @param pageSize Items per page
     * @param startDate Optional start date for filtering
     * @param endDate Optional end date for filtering
     * @param listener Callback for list result
     */
    fun getReconciliationListPage(
        page: Int,
        pageSize: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        listener: GetReconciliationPageListener
    ) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onFailure(GetDataFailure.GeneralFailure)
            }
        ) {
            weldaRiaLogic.getReconciliationListPage(page, pageSize, startDate, endDate, listener)
        }
    }

    
    /**
     * Gets transaction details by UUID
     * @param transactionUuid Transaction UUID
     * @param enableReceiptUi Whether to show receipt UI (default: false)
     * @param finishTimeOut Timeout (default: 30)
     * @param listener Callback for transaction result
     */
    fun getTransactionByUuid(
        transactionUuid: String,
        enableReceiptUi: Boolean = false,
        finishTimeOut: Long = 30,
        listener: GetTransactionListener
    ) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onFailure(GetDataFailure.GeneralFailure)
            }
        ) {
            weldaRiaLogic.getTransactionByUuid(
                transactionUuid,
                enableReceiptUi,
                finishTimeOut,
                listener
            )
        }
    }

    
    /**
     * Gets paginated transaction list
     * @param page Page number
     * @param pageSize Items per page
     * @param startDate Optional start date for filtering
     * @param endDate Optional end date for filtering
     * @param customerReferenceNumber Optional reference number for filtering
     * @param listener Callback for list result
     */
    fun getTransactionListPage(
        page: Int,
        pageSize: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        customerReferenceNumber: String? = null,
        listener: GetTransactionPageListener
    ) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onFailure(GetDataFailure.GeneralFailure)
            }
        ) {
            weldaRiaLogic.getTransactionsList(
                page,
                pageSize,
                startDate,
                endDate,
                customerReferenceNumber,
                listener
            )
        }
    }

    fun getUserSession(listener: CheckSessionListener) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onSessionFailed(SessionFailure.GeneralFailure)
            }
        ) {
            weldaRiaLogic.getUserSession(listener)
        }
    }

    /**
     * Logs out the current user
     * @param listener Callback for logout result
     */
    fun logout(listener: LogoutListener) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onLogoutFailed(LogoutFailure.GeneralFailure)
            }
        ) {
            weldaRiaLogic.logout(true, listener)
        }
    }

    /**
     * Processes a purchase transaction
     * @param amount Transaction amount
     * @param customerReferenceNumber Optional customer reference number
     * @param enableReceiptUi Whether to show receipt UI (default: true)
     * @param enableReversal Whether to enable reversal
     * @param finishTimeOut Timeout
     * @param requestId Optional request ID (default: null)
     * @param enableUiDismiss Whether to enable UI dismiss (default: true)
     * @param listener Callback for purchase result
     */
    fun purchase(
        amount: Long,
        customerReferenceNumber: String?,
        enableReceiptUi: Boolean = true,

        enableReversal: Boolean,
        finishTimeOut: Long,
        requestId: UUID? = null,

        enableUiDismiss: Boolean = true,

        listener: PurchaseListener
    ) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onPurchaseFailed(PurchaseFailure.GeneralFailure())
            }
        ) {
            // The logic takes requestId first and enableUiDismiss before finishTimeOut. The
            // booleans are positional, so keep this order when editing.
            weldaRiaLogic.purchase(
                requestId,
                amount,
                customerReferenceNumber,
                enableReceiptUi,
                enableReversal,
                enableUiDismiss,
                finishTimeOut,
                listener
            )
        }
    }

    /**
     * Processes a reconciliation
     * @param reconcileId Reconciliation ID; a random one is used when null (default: null)
     * @param enableReceiptUi Whether to show receipt UI (default: true)
     * @param adminPin Optional admin PIN (default: null)
     * @param finishTimeOut Timeout
     * @param enableUiDismiss Whether to enable UI dismiss (default: true)
     * @param listener Callback for reconciliation result
     */
    fun reconcile(
        reconcileId: UUID? = null,
        enableReceiptUi: Boolean = true,
        adminPin: String? = null,
        finishTimeOut: Long,
        enableUiDismiss: Boolean = true,
        listener: ReconcileListener
    ) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onReconcileFailed(ReconcileFailure.GeneralFailure)
            }
        ) {
            // A null id becomes a fresh random UUID on every call, so two calls without an id are
            // never treated as the same reconciliation.
            weldaRiaLogic.reconcile(
                reconcileId ?: UUID.randomUUID(),
                enableReceiptUi,
                enableUiDismiss,
                adminPin,
                finishTimeOut,
                listener
            )
        }
    }

    /**
     * Processes a refund transaction
     * @param amount Refund amount
     * @param transactionUuid Original transaction UUID to refund
     * @param customerReferenceNumber Optional customer reference number
     * @param enableReceiptUi Whether to show receipt UI (default: true)
     * @param enableReversal Whether to enable reversal
     * @param enableEditableRefundAmountUi Whether the refund amount can be edited in the UI (default: true)
     * @param finishTimeOut Timeout
     * @param requestId Optional request ID (default: null)
     * @param adminPin Optional admin PIN (default: null)
     * @param enableUiDismiss Whether to enable UI dismiss (default: true)
     * @param listener Callback for refund result
     */
    fun refund(
        amount: Long,
        transactionUuid: String?,
        customerReferenceNumber: String?,
        enableReceiptUi: Boolean = true,

        enableReversal: Boolean,
        enableEditableRefundAmountUi: Boolean = true,
        finishTimeOut: Long,
        requestId: UUID? = null,
        adminPin: String? = null,

        enableUiDismiss: Boolean = true,

        listener: RefundListener
    ) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onRefundFailed(RefundFailure.GeneralFailure())
            }
        ) {
            // The parameter order differs from the public signature: enableUiDismiss,
            // enableEditableRefundAmountUi and enableReversal are positional booleans, so swapping
            // any two compiles silently.
            weldaRiaLogic.refund(
                requestId,
                amount,
                transactionUuid,
                customerReferenceNumber,
                enableReceiptUi,
                enableUiDismiss,
                enableEditableRefundAmountUi,
                enableReversal,
                finishTimeOut,
                adminPin,
                listener
            )
        }
    }

    /**
     * Requests cancellation of a request
     * @param cancelWithReverse Whether to cancel with reversal
     * @param requestId Request ID to cancel
     * @param listener Callback for cancellation result
     */
    fun requestCancel(cancelWithReverse: Boolean, requestId: String, listener: CancelListener) {
        // As with dismiss, the throwable's text is forwarded in the failure.
        scope.launch(
            CoroutineExceptionHandler { _, throwable ->
                listener.onCancelFailure(CancelFailure.GeneralFailure(throwable.toString()))
            }
        ) {
            weldaRiaLogic.requestCancel(cancelWithReverse, requestId, listener)
        }
    }

    /**
     * Processes a reversal transaction
     * @param transactionUuid Original transaction UUID to reverse
     * @param enableReceiptUi Whether to show receipt UI (default: true)
     * @param finishTimeOut Timeout
     * @param enableUiDismiss Whether to enable UI dismiss (default: true)
     * @param listener Callback for reversal result
     */
    fun reverse(
        transactionUuid: String?,
        enableReceiptUi: Boolean = true,
        finishTimeOut: Long,
        enableUiDismiss: Boolean = true,
        listener: ReversalListener
    ) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onReversalFailed(ReversalFailure.GeneralFailure)
            }
        ) {
            weldaRiaLogic.reversal(
                transactionUuid,
                enableReceiptUi,
                enableUiDismiss,
                finishTimeOut,
                listener
            )
        }
    }

    /**
     * Runs a payment session
     * @param sessionId Session ID
     * @param requestId Optional request ID (default: null)
     * @param enableReceiptUi Whether to show receipt UI
     * @param enableReversal Whether to enable reversal
     * @param finishTimeOut Timeout
     * @param enableUiDismiss Whether to enable UI dismiss (default: true)
     * @param listener Callback for operation result
     */
    fun session(
        sessionId: String,

        requestId: UUID? = null,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        finishTimeOut: Long,
        enableUiDismiss: Boolean = true,

        listener: SessionListener
    ) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                listener.onSessionFailed(SessionFailure.GeneralFailure)
            }
        ) {
            // finishTimeOut comes before the three booleans here, unlike the public parameter
            // order.
            weldaRiaLogic.paymentSession(
                sessionId,
                requestId,
                finishTimeOut,
                enableReceiptUi,
                enableReversal,
                enableUiDismiss,
                listener
            )
        }
    }

    /**
     * Sets proxy metadata
     * @param userData Custom metadata string
     */
    fun setProxyMetaData(userData: String?) {
        // Runs on the caller's thread outside the scope, so an exception reaches the caller. It
        // also recreates the shared logic even after close().
        weldaRiaLogic.setProxyMetaData(userData)
    }

    /**
     * Performs initial setup and installation
     * @param setupListener Callback for setup result
     */
    fun setup(setupListener: SetupListener) {
        scope.launch(
            CoroutineExceptionHandler { _, _ ->
                setupListener.onSetupFailed(SetupFailure.GeneralFailure)
            }
        ) {
            // Setup from this class always passes enableUiDismiss = true.
            weldaRiaLogic.setup(enableUiDismiss = true, setupListener)
        }
    }


    fun startShareUrlService(
        url: String,
        timeOut: Long? = null,
        listener: ShareUrlServiceListener,
    ) {

        // Synchronous like setProxyMetaData. No exception handler wraps it, and it works after
        // close().
        weldaRiaLogic.startShareUrlService(
            url,
            timeOut,
            listener
        )
    }

    fun stopShareUrlService(
    ) {
        // Also bypasses the scope and recreates the shared logic if it was cleared.
        weldaRiaLogic.stopShareUrlService()
    }

    /**
     * update sdk WeldaRia Authentication parameters
     * @param authenticationData Authentication data
     */

    fun updateAuthentication(
        authenticationData: AuthenticationData,
    ) {
        // Clearing the shared logic makes the next call rebuild it with these credentials. Other
        // WeldaRia instances lose the same logic and rebuild from their own stored credentials on
        // their next call.
        this.authenticationData = authenticationData
        deleteWeldaRiaLogic()
    }


    /**
     * Builder class for constructing WeldaRia instances
     */
    class Builder {
        private var _context: Context? = null
        private var _authenticationData:AuthenticationData? = null
        /**
         * Captured when the Builder is created, not when build() runs.
         */
        private var _locale: Locale = Locale.getDefault()
        /**
         * No default here, unlike the constructor's STAGING, so build() fails unless environment()
         * was called.
         */
        private var _environment: Environments? = null
        private var _uiPosition = UIPosition.DEFAULT
        private var _paymentText: PaymentText = PaymentText()
        private var _loadingUi: Boolean = true

        private var _networkConfiguration = NetworkConfiguration.DEFAULT
        /**
         * Never changed by internalDevApi, and build() ignores it.
         */
        private var _devApi = DevApi(null, null)

        /**
         * Sets the application context
         * @param context Android application context
         * @return Builder instance for method chaining
         */
        fun context(context: Context) = apply {
            _context = context
        }

        /**
         * Sets the SDK user authentication data
         *
         */

        fun authenticationData(authenticationData: AuthenticationData) = apply {
            _authenticationData = authenticationData
        }
        
        /**
         * Sets the locale for formatting and language
         * @param locale Desired locale (default: system locale)
         * @return Builder instance for method chaining
         */
        fun locale(locale: Locale) = apply {
            _locale = locale
        }

        /**
         * Sets the target environment
         * @param environments Environment to use
         * @return Builder instance for method chaining
         */
        fun environment(environments: Environments) = apply {
            _environment = environments
        }

        /**
         * Sets the UI position on screen
         * @param uiPosition Desired UI position
         * @return Builder instance for method chaining
         */
        fun uiPosition(uiPosition: UIPosition) = apply {
            _uiPosition = uiPosition
        }

        /**
         * Sets the payment text shown on the payment UI
         * @param paymentText Payment text configuration
         * @return Builder instance for method chaining
         */
        fun paymentText(paymentText: PaymentText) = apply {
            _paymentText = paymentText
        }

        /**
         * Sets whether to show loading UI during operations
         * @param withLoadingUI Enable/disable loading UI
         * @return Builder instance for method chaining
         */
        fun loadingUi(withLoadingUI: Boolean) = apply {
            _loadingUi = withLoadingUI
        }


        /**
         * Sets the network configuration
         * @param connectionSelection Network configuration settings
         * @return Builder instance for method chaining
         */
        fun networkConfiguration(connectionSelection: NetworkConfiguration) = apply {
            _networkConfiguration = connectionSelection
        }

        /**
         * @suppress - internal use
         * The given development API configuration is not applied.
         */
        fun internalDevApi(devApi: DevApi) = apply {
        }

        fun build(): WeldaRia {
            // Throws a plain Throwable, which a catch of Exception does not intercept. Context,
            // authentication data and environment are the only required fields.
            val context = _context ?: throw Throwable("_context can not be null")
            val authenticationData =
                _authenticationData ?: throw Throwable("_authenticationData can not be null")

            val environment =
                _environment ?: throw Throwable("_environment can not be null")

            // Always passes an empty DevApi regardless of what was set.
            return WeldaRia(
                context, authenticationData,_locale, environment,_uiPosition, _paymentText,
                loadingUi = _loadingUi,
                networkConfiguration = _networkConfiguration,
                devApi = DevApi(null, null)
            )
        }
    }

    /**
     * Private storage for WeldaRiaLogic instance
     */
    companion object{
        /**
         * Held in the companion object, so one instance is shared by every WeldaRia object in the
         * process that passes the same context, credentials, environment and UI settings, until
         * deleteWeldaRiaLogic clears it.
         */
        @SuppressLint("StaticFieldLeak")
        private var sharedWeldaRiaLogic: WeldaRiaLogic? = null
        private var sharedWeldaRiaLogicInputs: List<Any>? = null
        /**
         * Returns the existing shared logic when it was built from the same arguments, and
         * otherwise replaces it. Example: building WeldaRia with PRODUCTION while a STAGING
         * instance's logic still exists builds a PRODUCTION logic.
         */
        @Synchronized
        private fun getWeldaRiaLogicOrCreate(
            context: Context,
            authenticationData: AuthenticationData,
            locale: Locale,
            serverEnvironment: DataEnvironments,
            uiConfiguration: UIConfiguration,
            loadingUi: Boolean,
            networkConfiguration: NetworkConfiguration,
            devApi: DevApi

        ): WeldaRiaLogic {
            val inputs = listOf(context, authenticationData, locale, serverEnvironment, uiConfiguration,
                loadingUi, networkConfiguration, devApi)
            return sharedWeldaRiaLogic?.takeIf { sharedWeldaRiaLogicInputs == inputs }
                ?: WeldaRiaLogic(
                    context,
                    authenticationData,
                    locale,
                    serverEnvironment,
                    uiConfiguration,
                    loadingUi,
                    networkConfiguration,
                    devApi
                ).also {
                    sharedWeldaRiaLogic = it
                    sharedWeldaRiaLogicInputs = inputs
                }
        }
        @Synchronized
        private fun deleteWeldaRiaLogic(){
           sharedWeldaRiaLogic = null
        }
    }
    
    /**
     * Converts SDK environment to internal data environment

     */
    private val dataEnvironments: DataEnvironments = when (environments) {
        // The when must cover every Environments value to be exhaustive, so adding one fails to
        // compile until it is mapped here.
        Environments.STAGING -> DataEnvironments.STAGING
        Environments.TESTING -> DataEnvironments.TESTING
        Environments.SANDBOX -> DataEnvironments.SANDBOX
        Environments.PRODUCTION -> DataEnvironments.PRODUCTION
    }

    /**
     * Property initializers run in declaration order, so horizontalUI and verticalUI must stay
     * above uiConfiguration or it would read them before they are set.
     */
    private val horizontalUI: HorizontalUI = UIConfiguration.getHorizontalUI(uiPosition)

    private val verticalUI: VerticalUI = UIConfiguration.getVerticalUI(uiPosition)

    val uiConfiguration: UIConfiguration = UIConfiguration(
        horizontalUI,
        verticalUI,
        paymentText.paymentTextAr,
        paymentText.paymentTextEn
    )


    /**
     * returns the shared SDK logic instance, creating it from the inputs if needed
     */
    private val weldaRiaLogic: WeldaRiaLogic
        get() {
            // Evaluated on every access rather than cached, so a logic cleared by
            // updateAuthentication or close is rebuilt here from this instance's current fields on
            // the next call.
            return getWeldaRiaLogicOrCreate(
                context,
                authenticationData,
                locale,
                dataEnvironments,
                uiConfiguration,
                loadingUi,
                networkConfiguration,
                devApi,

                )
        }


}
