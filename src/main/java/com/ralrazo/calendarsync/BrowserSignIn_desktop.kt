/*
 * Supplies the platform's browser launcher, which opens nothing and reports failure.
 */
package com.ralrazo.calendarsync

/**
 * Each call to open returns false whatever URL is passed.
 */
fun platformBrowserSignInLauncher(): BrowserSignInLauncher = NoBrowserSignInLauncher
