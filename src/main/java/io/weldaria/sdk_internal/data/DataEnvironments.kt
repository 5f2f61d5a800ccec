package io.weldaria.sdk_internal.data

/**
 * The payment plugin package of each environment.
 */
enum class DataEnvironments(val pluginPackageName: String) {
    STAGING("io.weldaria.softpos.staging"),
    TESTING("io.weldaria.softpos.testing"),
    SANDBOX("io.weldaria.softpos.sandbox"),
    PRODUCTION("io.weldaria.softpos.production")
}
