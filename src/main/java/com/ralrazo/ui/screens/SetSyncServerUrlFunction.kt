/*
 * Wraps setSyncServerUrl in a singleton usable as a (String) -> Unit function value.
 */
package com.ralrazo.ui.screens

import com.ralrazo.sharing.setSyncServerUrl

internal object SetSyncServerUrlFunction : (String) -> Unit {
    override fun invoke(url: String) = setSyncServerUrl(url)
}
