package com.ralrazo.calendarsync

/**
 * Returns the desktop account sync runner: pass-through to the in-app sync path.
 */
public fun platformAccountSyncRunner(): AccountSyncRunner = AccountSyncRunner.InApp
