package io.weldaria.sdk_internal.hiddenApp

/**
 * The health-check codes the payment plugin reports under "healthCheckErrors".
 */
enum class HealthCheckTypes(val code: Int) {
    None(0),
    BaseLineFailed(1),
    AppUpdateRequired(2),
    TerminalUpdating(3),
    TerminalReconciling(4),
    NfcDisable(5),
    NfcNotFound(6),
    LocationMissing(7),
    NoConnectivity(8),
    NotSecure(9),
    DeveloperModeOn(10),
    LocationPermissionMissing(11),
    VpnDetected(12),
    OperationNotSupported(13),
    PhoneStateDisabled(14);

    companion object {
        /**
         * An unknown code reads as None, so it is dropped like None.
         */
        fun valueOf(code: Int): HealthCheckTypes = entries.firstOrNull { it.code == code } ?: None
    }
}
