package io.weldaria.sdk.utils.enums

sealed class CancelFailure {
    data class GeneralFailure(val message: String) : CancelFailure()
}

sealed class CompatibilityFailure {
    object GeneralFailure : CompatibilityFailure()
    data class Incompatible(val errors: List<DeviceCompatibility>) : CompatibilityFailure()
}

sealed class DismissFailure {
    data class GeneralFailure(val message: String) : DismissFailure()
}

sealed class GetDataFailure {
    object GeneralFailure : GetDataFailure()
    data class FailureMessage(val message: String) : GetDataFailure()
    data class InvalidStatus(val statuses: List<StatusCheckError>) : GetDataFailure()
    data class AuthenticationFailed(val message: String?) : GetDataFailure()
}

sealed class LogoutFailure {
    object GeneralFailure : LogoutFailure()
    object AlreadyLoggedOut : LogoutFailure()
    object NotInstalled : LogoutFailure()
}

sealed class PurchaseFailure {
    data class GeneralFailure(val message: String? = null) : PurchaseFailure()
    data class UserCancelled(val reason: String) : PurchaseFailure()
    data class PurchaseDeclined(val transactionData: TransactionData) : PurchaseFailure()
    data class PurchaseRejected(val reason: String) : PurchaseFailure()
    data class InvalidStatus(val statuses: List<StatusCheckError>) : PurchaseFailure()
    data class AuthenticationFailed(val message: String?) : PurchaseFailure()
}

sealed class ReconcileFailure {
    object GeneralFailure : ReconcileFailure()
    object InvalidAdminPin : ReconcileFailure()
    data class FailureMessage(val message: String) : ReconcileFailure()
    data class InvalidStatus(val statuses: List<StatusCheckError>) : ReconcileFailure()
    data class AuthenticationFailed(val message: String?) : ReconcileFailure()
}

sealed class RefundFailure {
    data class GeneralFailure(val message: String? = null) : RefundFailure()
    object InvalidAdminPin : RefundFailure()
    data class RefundDeclined(val transactionData: TransactionData) : RefundFailure()
    data class RefundRejected(val reason: String) : RefundFailure()
    data class InvalidStatus(val statuses: List<StatusCheckError>) : RefundFailure()
    data class AuthenticationFailed(val message: String?) : RefundFailure()
}

sealed class ReversalFailure {
    object GeneralFailure : ReversalFailure()
    data class FailureMessage(val message: String) : ReversalFailure()
    data class InvalidStatus(val statuses: List<StatusCheckError>) : ReversalFailure()
    data class AuthenticationFailed(val message: String?) : ReversalFailure()
}

sealed class SessionFailure {
    object GeneralFailure : SessionFailure()
    data class FailureMessage(val message: String) : SessionFailure()
    data class InvalidStatus(val invalidStatusCodes: List<StatusCheckError>) : SessionFailure()
    data class AuthenticationFailed(val message: String?) : SessionFailure()
}

sealed class SetupFailure {
    object GeneralFailure : SetupFailure()
    object NotInstalled : SetupFailure()
    data class InvalidStatus(val statuses: List<StatusCheckError>) : SetupFailure()
    data class AuthenticationFailed(val message: String?) : SetupFailure()
}
