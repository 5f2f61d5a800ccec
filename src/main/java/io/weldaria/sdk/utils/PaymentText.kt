package io.weldaria.sdk.utils

/**
 * The text shown on the plugin's payment screen, in Arabic and English.
 */
data class PaymentText(
    val paymentTextAr: String = "ادفع",
    val paymentTextEn: String = "Pay"
)
