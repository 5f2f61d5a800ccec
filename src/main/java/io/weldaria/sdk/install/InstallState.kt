/*
 * Models the stages of an installation: idle, ready to start with a trigger and version,
 * downloading with progress, installing, completed, or failed with a server error message.
 */
package io.weldaria.sdk.install

import io.weldaria.sdk.data.models.ServerErrorMessage

sealed class InstallState {
    object Ideal : InstallState()
    data class Start(
        val startInstallationAction: () -> Unit,
        val version: String = ""
    ) : InstallState()

    data class Downloading(val progress: Int) : InstallState()
    object Installing : InstallState()
    object Completed : InstallState()

    data class Failed(val serverErrorMessage: ServerErrorMessage) : InstallState()
}
