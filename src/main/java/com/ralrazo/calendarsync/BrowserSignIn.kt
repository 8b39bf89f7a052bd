package com.ralrazo.calendarsync

/**
 * A launcher that opens nothing and reports that no browser was opened.
 */
val NoBrowserSignInLauncher = BrowserSignInLauncher { false }
