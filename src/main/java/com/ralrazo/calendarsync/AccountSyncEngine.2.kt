package com.ralrazo.calendarsync

import com.ralrazo.data.EventRepository
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger

/**
 * Executes one background-sync pass across every enabled account that does not
 * need reauthorization, using the platform [eventSyncs] providers. Per-account
 * failures are isolated: a single throwing account reports [EventSyncResult.Failed]
 * and the pass continues. A `NeedsReauth` outcome flips the account's flag.
 */
public suspend fun syncAllAccounts(
    repository: EventRepository,
    eventSyncs: Map<CalendarProvider, ExternalEventSync<*>>,
): Map<String, EventSyncResult> {
    val results = mutableMapOf<String, EventSyncResult>()
    for (account in repository.getCalendarAccounts()) {
        // Disabled accounts and accounts already flagged for reauthorization are skipped and get
        // no entry in the result.
        if (!account.enabled || account.needsReauth) continue
        // An account whose provider has no registered sync is skipped silently and also gets no
        // result entry.
        val sync = eventSyncs[account.provider] ?: continue
        @Suppress("TooGenericExceptionCaught") // a single account must not sink the pass
        val result = try {
            sync.sync(account, repository.getRemoteCalendars(account.id))
        } catch (e: Throwable) {
            EventSyncResult.Failed(e.message ?: e.toString())
        }
        // Persisting the flag makes later passes skip this account.
        if (result is EventSyncResult.NeedsReauth) {
            repository.saveCalendarAccount(account.copy(needsReauth = true))
        }
        Logger.debug(LogTags.CALENDAR_SYNC, "background sync ${account.id}: $result")
        results[account.id] = result
    }
    return results
}
