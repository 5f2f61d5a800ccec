package io.weldaria.sdk_internal.hiddenApp

/**
 * The commands sent to the payment plugin under "requestCommand".
 */
internal enum class RequestCommands(val id: Int) {
    LOGIN(1),
    LOGOUT(2),
    CHECK_SESSION(3),
    PAYMENT(4),
    REVERSE(5),
    RECONCILE(6),
    SESSION(7),
    GET_TRANSACTION_BY_UUID(8),
    GET_TRANSACTIONS_LIST(9),
    GET_RECONCILIATION_BY_UUID(10),
    GET_RECONCILIATION_PAGE(11)
}
