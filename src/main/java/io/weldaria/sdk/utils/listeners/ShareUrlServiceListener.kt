package io.weldaria.sdk.utils.listeners

interface ShareUrlServiceListener {
    fun onStarted()

    fun onStopped()

    fun onFailure(message: String)
}
