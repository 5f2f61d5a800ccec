package io.weldaria.sdk.utils.enums

/**
 * The credentials the plugin logs in with.
 */
sealed class AuthenticationData {
    data class Jwt(val jwt: String) : AuthenticationData()
    data class Email(val email: String, val tid: String) : AuthenticationData()
    data class Mobile(val mobile: String, val tid: String) : AuthenticationData()
    object UserEnter : AuthenticationData()
    object DeviceLinking : AuthenticationData()
}

/**
 * Development server addresses; null keeps the plugin's own.
 */
data class DevApi(val posUrl: String?, val transactionUrl: String?)
