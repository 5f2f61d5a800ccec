package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.CancelFailure

interface CancelListener {
    fun onCancel(status: Boolean)

    fun onCancelWithReverse(status: Boolean)

    fun onCancelFailure(failure: CancelFailure)
}
