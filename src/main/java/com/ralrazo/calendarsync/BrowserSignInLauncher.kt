package com.ralrazo.calendarsync

/**
 * Opens a browser URL outside the app; returns whether it was opened.
 */
fun interface BrowserSignInLauncher {
    /**
     * Returns false when nothing was opened for url.
     */
    fun open(url: String): Boolean
}
