package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * A payment session; status is open or closed, transactionUuid the payment that closed it.
 */
@Serializable
data class Session(
    val sessionId: String,
    val status: String,
    val transactionUuid: String? = null
)

/**
 * The logged-in user and terminal.
 */
@Serializable
data class SessionInfo(
    val userName: String?,
    val phone: String?,
    val email: String?,
    val tid: String?,
    val merchantEn: String?,
    val merchantAr: String?
)

@Serializable
data class ServerErrorMessage(val message: String? = null)
