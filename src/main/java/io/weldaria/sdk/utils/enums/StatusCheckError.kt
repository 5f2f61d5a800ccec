package io.weldaria.sdk.utils.enums

import io.weldaria.sdk.data.models.TransactionReceipt

enum class DeviceCompatibility {
    UNSUPPORTED_ANDROID_SDK,
    UNSUPPORTED_NFC
}

enum class StatusCheckError {
    NOT_INSTALLED,
    UNSUPPORTED_SDK_VERSION,
    UNSUPPORTED_DEVICE,
    UPDATED_REQUIRED,
    TERMINAL_UPDATING,
    TERMINAL_RECONCILING,
    NFC_DISABLED,
    NFC_NOT_FOUND,
    LOCATION_MISSING,
    CONNECTIVITY_UNAVAILABLE,
    NOT_SECURE,
    DEV_MODE_ON,
    LOCATION_PERMISSION_MISSING,
    VPN_DETECTED,
    OPERATION_NOT_SUPPORTED,
    PHONE_STATE_DISABLED
}

/**
 * The receipts of a transaction; isNewTransaction is false when the plugin returned an earlier one.
 */
data class TransactionData(
    val receipts: List<TransactionReceipt>?,
    val isNewTransaction: Boolean?
)
