package io.weldaria.sdk

/**
 * The server environment the SDK talks to; each one has its own payment plugin app.
 */
enum class Environments {
    STAGING,
    TESTING,
    SANDBOX,
    PRODUCTION
}
