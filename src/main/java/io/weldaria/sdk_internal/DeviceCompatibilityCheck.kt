/*
 * Hands a list of detected incompatibilities to a listener and reports whether the device is
 * compatible.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.CompatibilityFailure
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.listeners.CompatibilityListener

class DeviceCompatibilityCheck(
    private val list: List<DeviceCompatibility>,
    private val listener: CompatibilityListener,
) {
    fun run() {
        // An empty list means compatible. Any entries, even one, go back wrapped in the
        // incompatible failure.
        if (list.isEmpty()) {
            listener.onDeviceCompatible()
        } else {
            listener.onDeviceIncompatible(CompatibilityFailure.Incompatible(list))
        }
    }
}
