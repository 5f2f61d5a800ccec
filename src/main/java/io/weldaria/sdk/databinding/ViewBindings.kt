package io.weldaria.sdk.databinding

import android.view.View

/**
 * The view with [id] under this root, this root included. Like a generated binding, it fails at
 * bind time if the layout lacks the view, so binding fields are never null.
 */
internal fun <T : View> View.requireView(id: Int): T = checkNotNull(findViewById<T>(id)) {
    "Missing required view with ID: ${resources.getResourceName(id)}"
}
