package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.SetupFailure

interface SetupListener {
    fun onSetupCompleted()

    fun onSetupFailed(failure: SetupFailure)
}
