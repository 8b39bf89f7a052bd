package com.ralrazo.calendarsync

/**
 * On desktop no browser is opened; every open returns false.
 */
actual fun platformBrowserSignInLauncher(): BrowserSignInLauncher = NoBrowserSignInLauncher
