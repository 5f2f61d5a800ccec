/*
 * Tells the setup listener that setup has completed and returns that call's result.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.SetupListener

internal suspend fun setupAuthenticatedCompleted(setupListener: SetupListener) =
    setupListener.onSetupCompleted()
