package com.ralrazo.calendarsync

/**
 * Host-platform seam for background sync: decides how a sync pass for an
 * account is run.
 */
public fun interface AccountSyncRunner {
    /**
     * Runs one background-sync pass for [account]. [inApp] runs the pass
     * in-process.
     */
    public suspend fun sync(
        account: CalendarAccount,
        inApp: suspend () -> EventSyncResult,
    ): EventSyncResult

    /**
     * InApp ignores the account and just runs inApp, so every account takes the same in-process
     * path.
     */
    public companion object {
        /**
         * Runs the sync in-process by invoking [inApp] directly.
         */
        public val InApp: AccountSyncRunner = AccountSyncRunner { _, inApp -> inApp() }
    }
}
