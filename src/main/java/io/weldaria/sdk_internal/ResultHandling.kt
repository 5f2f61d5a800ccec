/*
 * Turns result Bundles into calls on the SDK listener interfaces, one handler per operation.
 * Receipt and page payloads arrive as URL-encoded JSON strings. They are decoded by
 * getDecodedDataFromBundle or the two Bundle extensions, and any decoding failure becomes null
 * rather than an exception. Integer health-check codes become StatusCheckError lists through
 * getHealthCheckErrors. Each handler switches to Dispatchers.Main, tests the Bundle flags in a
 * fixed priority order and stops at the first match. Not-authenticated and update-required
 * outcomes go to caller-supplied suspend callbacks rather than to the listener.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.SessionInfo
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.CheckSessionListener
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
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Reads a URL-encoded JSON string from the given key and deserializes it as T; reified T lets
 * callers write getDecodedDataFromBundle<List<TransactionReceipt>>(bundle, "receiptJson") without
 * passing a serializer.
 */
inline fun <reified T> getDecodedDataFromBundle(
    bundle: Bundle,
    key: String
): T? {
    return try {
        // A missing key becomes an empty string, which is not valid JSON, so the catch below turns
        // it into null.
        val encoded = bundle.getString(key) ?: ""
        // URLDecoder turns '+' into a space and %XX sequences into UTF-8 characters; a malformed
        // escape throws and is caught below.
        val decoded = URLDecoder.decode(encoded, StandardCharsets.UTF_8.name())
        Json.decodeFromString<T>(decoded)
    } catch (e: Throwable) {
        // Throwable is caught, so bad escapes, malformed JSON and JSON of the wrong shape all
        // produce null; callers cannot tell these cases apart from a missing key.
        null
    }
}


/**
 * Converts raw health-check codes to public StatusCheckError values. Codes that map to
 * HealthCheckTypes.None are dropped, and null is returned when nothing remains.
 */
fun IntArray.getHealthCheckErrors(): List<StatusCheckError>? {
    val errorList = asList().mapNotNull { value ->
        when (HealthCheckTypes.valueOf(value)) {
            HealthCheckTypes.None -> null
            HealthCheckTypes.BaseLineFailed -> StatusCheckError.UNSUPPORTED_DEVICE
            HealthCheckTypes.AppUpdateRequired -> StatusCheckError.UPDATED_REQUIRED
            HealthCheckTypes.TerminalUpdating -> StatusCheckError.TERMINAL_UPDATING
            HealthCheckTypes.TerminalReconciling -> StatusCheckError.TERMINAL_RECONCILING
            HealthCheckTypes.NfcDisable -> StatusCheckError.NFC_DISABLED
            HealthCheckTypes.NfcNotFound -> StatusCheckError.NFC_NOT_FOUND
            HealthCheckTypes.LocationMissing -> StatusCheckError.LOCATION_MISSING
            HealthCheckTypes.NoConnectivity -> StatusCheckError.CONNECTIVITY_UNAVAILABLE
            HealthCheckTypes.NotSecure -> StatusCheckError.NOT_SECURE
            HealthCheckTypes.DeveloperModeOn -> StatusCheckError.DEV_MODE_ON
            HealthCheckTypes.LocationPermissionMissing -> StatusCheckError.LOCATION_PERMISSION_MISSING
            HealthCheckTypes.VpnDetected -> StatusCheckError.VPN_DETECTED
            HealthCheckTypes.OperationNotSupported -> StatusCheckError.OPERATION_NOT_SUPPORTED
            HealthCheckTypes.PhoneStateDisabled -> StatusCheckError.PHONE_STATE_DISABLED
        }
    }
    // Null rather than an empty list means that callers checking only for null, such as
    // handleLoginResponse, never see an empty error list. For example, an array holding only the
    // None code yields null.
    return errorList.ifEmpty { null }
}
/**
 * Same decoding as getDecodedDataFromBundle, but with the key fixed to "receiptJson" and the
 * target fixed to Session; any failure yields null.
 */
fun Bundle.getSessionData(): Session?{
    return try {
        val encoded = getString("receiptJson","") ?: ""
        val decoded = URLDecoder.decode(encoded, StandardCharsets.UTF_8.name())
        Json.decodeFromString<Session>(decoded)
    }catch (e: Throwable){
        null
    }
}


/**
 * Decodes "receiptJson" as a list of TransactionReceipt. The key is the same one getSessionData
 * reads, so the handler calling it decides which shape is expected.
 */
fun Bundle.getTransactionReceiptsData(): List<TransactionReceipt>? {
    return try {
        val encoded = getString("receiptJson","") ?: ""
        val decoded = URLDecoder.decode(encoded, StandardCharsets.UTF_8.name())
        Json.decodeFromString<List<TransactionReceipt>>(decoded)
    }catch (e: Throwable){
        null
    }
}

/**
 * Reports whether a session is active and, if not, whether the connection is held by another
 * package.
 */
suspend fun handleCheckSessionResponse(
    bundle: Bundle,
    listener: CheckSessionListener
) = withContext(Dispatchers.Main) {
    // A non-empty "tid" alone decides the active-session case; the other SessionInfo fields may
    // still be null.
    val tid = bundle.getString("tid")
    if (!tid.isNullOrEmpty()) {
        val data = SessionInfo(
            bundle.getString("userName"),
            bundle.getString("phone"),
            bundle.getString("email"),
            bundle.getString("tid"),
            bundle.getString("merchantEn"),
            bundle.getString("merchantAr")
        )

        listener.getSessionInfo(data)
    } else {
        // Without a tid, a non-empty "package" value means the connection is busy, and the package
        // name is embedded in the message.
        val packageName = bundle.getString("package")
        packageName?.let {
            if (it.isNotEmpty()) {
                listener.onSessionBusy("Already connected to $it")
            } else {
                listener.onSessionFree()
            }
        } ?: run {
            // A missing "package" key is treated the same as an empty value: the session is
            // reported free.
            listener.onSessionFree()
        }
    }
}


/**
 * Shared failure cascade for the data handlers: success, then a non-blank server message, then
 * not-authenticated, then health-check errors, with a general failure when no health errors are
 * present.
 */
suspend fun handleGetReconcileResponse(
    listener: GetReconcileListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit

) = withContext(Dispatchers.Main) {

    // On success the listener is called even when decoding fails, so onSuccess can receive null
    // data.
    if (bundle.getBoolean("isSucceed", false)) {
        val data = getDecodedDataFromBundle<ReconciliationReceipt>(bundle, "receiptJson")
        listener.onSuccess(data)
        return@withContext
    }
    // A non-blank server message wins over the notAuth flag and the health errors. A blank or
    // missing message falls through to the next check.
    bundle.getString("serverMessage", null)?.let { message ->
        if (message.isNotBlank()) {
            listener.onFailure(GetDataFailure.FailureMessage(message))
            return@withContext
        }
    }

    // Not-authenticated is handled by the caller-supplied callback, so the listener gets no
    // failure call on this path.
    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated()
        return@withContext
    }

    // A missing array and an array whose codes all map to None both become null here, and null
    // leads to GeneralFailure below.
    bundle.getIntArray("healthCheckErrors")?.let { healthCheckErrors ->
        healthCheckErrors.getHealthCheckErrors()
    }.let { errors ->
        if (errors.isNullOrEmpty()) {
            listener.onFailure(GetDataFailure.GeneralFailure)
            return@withContext
        }
        // Update-required takes over every other error in the list. For example, codes mapping to
        // AppUpdateRequired and NfcDisable trigger only onPluginUpdateRequired.
        if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
            return@withContext
        }
        listener.onFailure(GetDataFailure.InvalidStatus(errors))
    }
}

/**
 * Same cascade as handleGetReconcileResponse, but success decodes a ReconciliationList page from
 * "reconciliationPageResultJson".
 */
suspend fun handleGetReconciliationListPageResponse(
    listener: GetReconciliationPageListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit

) = withContext(Dispatchers.Main) {
    if (bundle.getBoolean("isSucceed", false)) {
        val data = getDecodedDataFromBundle<ReconciliationList>(bundle, "reconciliationPageResultJson")
        listener.onSuccess(data)
        return@withContext
    }


    bundle.getString("serverMessage", null)?.let { message ->
        if (message.isNotBlank()) {
            listener.onFailure(GetDataFailure.FailureMessage(message))
            return@withContext
        }
    }

    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated()
        return@withContext
    }

    bundle.getIntArray("healthCheckErrors")?.let { healthCheckErrors ->
        healthCheckErrors.getHealthCheckErrors()
    }.let { errors ->
        if (errors.isNullOrEmpty()) {
            listener.onFailure(GetDataFailure.GeneralFailure)
            return@withContext
        }
        if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
            return@withContext
        }
        listener.onFailure(GetDataFailure.InvalidStatus(errors))
    }
}

/**
 * Same cascade, but success decodes a receipt list from "receiptJson" and wraps it in
 * TransactionData with a null second argument.
 */
suspend fun handleGetTransactionByUuidResponse(
    listener: GetTransactionListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit
) = withContext(Dispatchers.Main) {
    if (bundle.getBoolean("isSucceed", false)) {
        val receiptsData = getDecodedDataFromBundle<List<TransactionReceipt>>(bundle, "receiptJson")

        listener.onSuccess(TransactionData(receiptsData, null))
        return@withContext
    }

    bundle.getString("serverMessage", null)?.let { message ->
        if (message.isNotBlank()) {
            listener.onFailure(GetDataFailure.FailureMessage(message))
            return@withContext
        }
    }

    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated()
        return@withContext
    }

    bundle.getIntArray("healthCheckErrors")?.let { healthCheckErrors ->
        healthCheckErrors.getHealthCheckErrors()
    }.let { errors ->
        if (errors.isNullOrEmpty()) {
            listener.onFailure(GetDataFailure.GeneralFailure)
            return@withContext
        }
        if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
            return@withContext
        }
        listener.onFailure(GetDataFailure.InvalidStatus(errors))
    }
}

/**
 * Login has no notAuth or serverMessage checks ahead of the health errors. The outcome is success,
 * update-required, invalid status or a plain error string.
 */
suspend fun handleLoginResponse(
    bundle: Bundle,
    onSuccess: suspend (loginSessionUuid: String?, terminalId: String) -> Unit,
    onInvalidStatus: suspend (List<StatusCheckError>) -> Unit,
    onError: suspend (String) -> Unit,
    onPluginUpdateRequired: suspend () -> Unit
) = withContext(Dispatchers.Main) {

    val isSuccess = bundle.getBoolean("isLoginSucceed", false)
    // The session UUID stays null when the key is absent, and onSuccess accepts that null;
    // terminalId defaults to an empty string.
    val rememberMeUUID = bundle.getString("loginSessionUuid", null)
    val terminalId = bundle.getString("terminalId", "")
    if (isSuccess) {
        onSuccess(rememberMeUUID, terminalId)
        return@withContext
    }
    // Health errors are checked before the server message, so a bundle holding both reports
    // onInvalidStatus and drops the message.
    bundle.getIntArray("healthCheckErrors")?.let { values ->
        values.getHealthCheckErrors()
    }.let { errors ->
        if ( errors != null ) {
           // Because getHealthCheckErrors never returns an empty list, a non-null value here
           // always holds at least one error.
           if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
               onPluginUpdateRequired()
               return@withContext
           }
            onInvalidStatus(errors)
            return@withContext
        }else{
            // With no health errors, onError always runs, with an empty string when no server
            // message was sent.
            val error = bundle.getString("serverMessage", "") ?: ""
            onError(error)
            return@withContext
        }
    }

}

/**
 * Logout has a single success flag; on failure, "notLoggedIn" picks AlreadyLoggedOut over
 * GeneralFailure.
 */
suspend fun handleLogoutResponse(
    onSuccess: suspend () -> Unit,
    bundle: Bundle,
    listener: LogoutListener

) = withContext(Dispatchers.Main) {
    if (!bundle.getBoolean("isLoggedOutSucceed", false)) {
        listener.onLogoutFailed(if (bundle.getBoolean("notLoggedIn",false)) LogoutFailure.AlreadyLoggedOut else LogoutFailure.GeneralFailure)
        return@withContext
    }
    // The caller's onSuccess runs and completes before the listener hears onLogoutCompleted, so
    // any cleanup in it is finished by then.
    onSuccess()
    listener.onLogoutCompleted()

}

/**
 * The purchase cascade adds a cancel-with-reverse check, declined receipts and invalid arguments
 * ahead of the usual server message, notAuth and health checks.
 */
suspend fun handlePurchaseResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: PurchaseListener
) = withContext(Dispatchers.Main) {
    // Cancel-with-reverse is checked before isSucceed, so it is reported as a user cancellation
    // even if the success flag is also set.
    if (bundle.getBoolean("isCancelledWithReverse", false)) {
        listener.onPurchaseFailed(
            PurchaseFailure.UserCancelled("cancelledWithReverse")
            )
        return@withContext
    }

    if (bundle.getBoolean("isSucceed", false)) {

        // isNewTransaction defaults to true when the key is absent, and the receipt list may be
        // null if decoding failed.
        listener.onPurchaseApproved(
            TransactionData(
                bundle.getTransactionReceiptsData(),
                bundle.getBoolean("isNewTransaction",true),
            )
        )
        return@withContext
    }

    // Receipts present without the success flag mean the purchase went through but was declined.
    // An empty or undecodable list skips this branch.
    val data = bundle.getTransactionReceiptsData()
    if (!data.isNullOrEmpty()) {
        listener.onPurchaseFailed(
            PurchaseFailure.PurchaseDeclined(
                TransactionData(
                    data,
                    bundle.getBoolean("isNewTransaction",true),
                )
            )
        )
        return@withContext
    }
    // The invalidArgs flag is always reported with the fixed reason "invalid amount".
    if (bundle.getBoolean("invalidArgs", false)) {
        listener.onPurchaseFailed(PurchaseFailure.GeneralFailure("invalid amount"))
        return@withContext
    }

    bundle.getString("serverMessage", null)?.let { error ->
        if (error.isNotBlank()) {
            listener.onPurchaseFailed(
                PurchaseFailure.PurchaseRejected(
                    reason = error

                )
            )
            return@withContext
        }
    }

    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated()
        return@withContext
    }


    bundle.getIntArray("healthCheckErrors")?.let { healthCheckErrors ->
        healthCheckErrors.getHealthCheckErrors()
    }.let { errors ->
        if (errors != null) {
            // Unlike the data handlers, update-required is tested before the empty check. Both
            // orders give the same result, because errors is either null or non-empty.
            if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
                onPluginUpdateRequired()
                return@withContext
            }
        }

        // A null errors value reaches here when the array is absent or all None, and it yields
        // GeneralFailure with its default argument.
        if (errors.isNullOrEmpty()) {
            listener.onPurchaseFailed(PurchaseFailure.GeneralFailure())
            return@withContext
        } else {
            listener.onPurchaseFailed(PurchaseFailure.InvalidStatus(errors))
        }
    }
}

/**
 * The reconcile cascade adds an admin-PIN check between success and the server message.
 */
suspend fun handleReconcileResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: ReconcileListener
) = withContext(Dispatchers.Main) {

    if (bundle.getBoolean("isSucceed", false)) {
        // The decoded receipt can be null on a malformed payload, and onReconcileFinished still
        // receives it.
        val data = getDecodedDataFromBundle<ReconciliationReceipt>(bundle, "receiptJson")
        listener.onReconcileFinished(data)
        return@withContext
    }
    // A rejected admin PIN takes priority over any server message or health error in the same
    // bundle.
    if (bundle.getBoolean("invalidAdminPin", false)) {
        listener.onReconcileFailed(ReconcileFailure.InvalidAdminPin)
        return@withContext
    }

    bundle.getString("serverMessage", null)?.let { error ->
        if (error.isNotBlank()) {
            listener.onReconcileFailed(ReconcileFailure.FailureMessage(error))
            return@withContext
        }
    }

    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated()
        return@withContext
    }
    bundle.getIntArray("healthCheckErrors")?.let { healthCheckErrors ->
        healthCheckErrors.getHealthCheckErrors()
    }.let { errors ->
        if (errors.isNullOrEmpty()) {
            listener.onReconcileFailed(ReconcileFailure.GeneralFailure)
        } else if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            // Update-required is routed to the callback even when other health errors are listed
            // alongside it.
            onPluginUpdateRequired()
        } else {
            listener.onReconcileFailed(ReconcileFailure.InvalidStatus(errors))
            return@withContext
        }
    }

}

/**
 * The refund cascade checks, in order: success, declined receipts, admin PIN, invalid arguments,
 * server message, notAuth and health errors.
 */
suspend fun handleRefundResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: RefundListener
) = withContext(Dispatchers.Main) {

    if (bundle.getBoolean("isSucceed", false)) {

        listener.onRefundApproved(TransactionData(bundle.getTransactionReceiptsData(), null))
        return@withContext
    }

    // As with purchases, decodable non-empty receipts without the success flag are reported as
    // RefundDeclined.
    val data = bundle.getTransactionReceiptsData()
    if (!data.isNullOrEmpty()) {
        listener.onRefundFailed(RefundFailure.RefundDeclined(TransactionData(data, null)))
        return@withContext
    }

    // The admin-PIN check comes after the receipt check, so a bundle carrying both receipts and
    // invalidAdminPin is reported as declined.
    if (bundle.getBoolean("invalidAdminPin", false)) {
        listener.onRefundFailed(RefundFailure.InvalidAdminPin)
        return@withContext
    }

    if (bundle.getBoolean("invalidArgs", false)) {
        listener.onRefundFailed(RefundFailure.GeneralFailure("invalid amount"))
        return@withContext
    }

    bundle.getString("serverMessage", null)?.let { error ->
        if (error.isNotBlank()) {
            listener.onRefundFailed(RefundFailure.RefundRejected(error))
            return@withContext
        }
    }
    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated()
        return@withContext
    }

    // Every branch returns explicitly; the outcomes match the other handlers: GeneralFailure for
    // null, the update callback, or InvalidStatus.
    bundle.getIntArray("healthCheckErrors")?.let { healthCheckErrors ->
        healthCheckErrors.getHealthCheckErrors()
    }.let { errors ->
        if (errors.isNullOrEmpty()) {
            listener.onRefundFailed(RefundFailure.GeneralFailure())
            return@withContext
        } else if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
            return@withContext
        } else {
            listener.onRefundFailed(RefundFailure.InvalidStatus(errors))
            return@withContext
        }
    }

}

/**
 * The reversal cascade matches the data handlers but calls ReversalListener, with receipts decoded
 * from "receiptJson".
 */
suspend fun handleReverseResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: ReversalListener
) = withContext(Dispatchers.Main) {
    if (bundle.getBoolean("isSucceed", false)) {
        val receiptsData = getDecodedDataFromBundle<List<TransactionReceipt>>(bundle, "receiptJson")
        listener.onReversalFinished(TransactionData(receiptsData, null))
        return@withContext
    }

    // A non-blank server message is wrapped as ReversalFailure.FailureMessage, which wins over
    // notAuth and the health errors.
    bundle.getString("serverMessage", null)?.let { error ->
        if (error.isNotBlank()) {
            listener.onReversalFailed(ReversalFailure.FailureMessage(error))
            return@withContext
        }
    }

    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated()
        return@withContext
    }


    // The branches end the block in every case, whether or not they return explicitly.
    bundle.getIntArray("healthCheckErrors")?.let { healthCheckErrors ->
        healthCheckErrors.getHealthCheckErrors()
    }.let { errors ->
        if (errors.isNullOrEmpty()) {
            listener.onReversalFailed(ReversalFailure.GeneralFailure)
        } else if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
        } else {
            listener.onReversalFailed(ReversalFailure.InvalidStatus(errors))
            return@withContext
        }
    }

}

/**
 * The session handler has no success or serverMessage flag. The outcome is chosen by the
 * transaction-object flag, then the "status" string, then notAuth, then health errors.
 */
suspend fun handleSessionResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: SessionListener
) = withContext(Dispatchers.Main) {

    // getBoolean without a default returns false for a missing key, so the open-session path needs
    // an explicit true.
    val isObject = bundle.getBoolean("isTransactionObject")

    if (isObject) {
        listener.onSessionOpen(TransactionData(bundle.getTransactionReceiptsData(), null))
        return@withContext
    }
    // Status is compared by exact, case-sensitive equality with "closed" and "dismiss"; any other
    // value, or null, falls through.
    val status = bundle.getString("status", null)

    if (status == "closed") {
        // The closing Session is decoded from the same "receiptJson" key used for receipts, and
        // may be null.
        listener.onSessionClosed(bundle.getSessionData())
        return@withContext
    }

    // A dismissed session is reported with the fixed message "User Dismiss" rather than any text
    // from the bundle.
    if (status == "dismiss") {
        listener.onSessionFailed(SessionFailure.FailureMessage("User Dismiss"))
        return@withContext
    }

    // The notAuth flag is consulted only after both status strings have been ruled out.
    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated()
        return@withContext
    }


    // When none of the earlier checks match and no health errors are present, the session fails
    // with GeneralFailure.
    bundle.getIntArray("healthCheckErrors")?.let { healthCheckErrors ->
        healthCheckErrors.getHealthCheckErrors()
    }.let { errors ->
        if (errors.isNullOrEmpty()) {
            listener.onSessionFailed(SessionFailure.GeneralFailure)
        } else if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
        } else {
            listener.onSessionFailed(SessionFailure.InvalidStatus(errors))
            return@withContext
        }
    }

}

/**
 * The transaction-page handler follows the data-handler cascade, decoding a TransactionBannerList
 * from "transactionPageResultJson" on success.
 */
suspend fun handleTransactionListPageResponse(
    listener: GetTransactionPageListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit

) = withContext(Dispatchers.Main) {
    if (bundle.getBoolean("isSucceed", false)) {

        // As in the other page handlers, a decoding failure still reaches onSuccess, as null.
        val data = getDecodedDataFromBundle<TransactionBannerList>(bundle, "transactionPageResultJson")
        listener.onSuccess(
            data)

        return@withContext
    }

    bundle.getString("serverMessage", null)?.let { message ->
        if (message.isNotBlank()) {
            listener.onFailure(GetDataFailure.FailureMessage(message))
            return@withContext
        }
    }

    if (bundle.getBoolean("notAuth", false)) {
        onNotAuthenticated()
        return@withContext
    }


    // An update-required code is routed to onPluginUpdateRequired before any InvalidStatus can be
    // reported.
    bundle.getIntArray("healthCheckErrors")?.let { healthCheckErrors ->
        healthCheckErrors.getHealthCheckErrors()
    }.let { errors ->
        if (errors.isNullOrEmpty()) {
            listener.onFailure(GetDataFailure.GeneralFailure)
        } else if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
            onPluginUpdateRequired()
        } else {
            listener.onFailure(GetDataFailure.InvalidStatus(errors))
            return@withContext
        }
    }

}
