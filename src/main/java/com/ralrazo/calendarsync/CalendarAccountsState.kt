package com.ralrazo.calendarsync

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.EventRepository
import com.ralrazo.models.EventTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Account, calendar and event-sync state for the UI: connecting a provider, choosing which
 * calendars are switched on, syncing events, disconnecting, and tagging calendars.
 */
class CalendarAccountsState(
    private val repository: EventRepository,
    private val scope: CoroutineScope,
    private val connector: CalendarConnector,
    private val tags: () -> List<EventTag>,
    private val eventSyncs: Map<CalendarProvider, ExternalEventSync<*>> = emptyMap(),
    private val onEventsChanged: () -> Unit = {},
    private val runner: AccountSyncRunner = AccountSyncRunner.InApp,
) {
    var accounts by mutableStateOf(repository.getCalendarAccounts())
        private set
    var calendars by mutableStateOf(loadAllCalendars())
        private set

    /** Which provider is mid sign-in, so the UI can show we're working on it. */
    var connecting: CalendarProvider? by mutableStateOf(null)
        internal set

    /**
     * The outcome of the last sign-in that failed, so the UI can say why. Cleared when a
     * new sign-in starts.
     */
    var lastFailure: SignInOutcome? by mutableStateOf(null)
        internal set

    /**
     * True while [completeBrowserSignIn] is finishing a sign-in, so [forgetAbandonedSignIn]
     * leaves [connecting] alone.
     */
    internal var finishingSignIn = false

    /**
     * True while the sign-in launched by [connect] is running, so [forgetAbandonedSignIn]
     * does not clear [connecting] under it.
     */
    private var signInRunning = false

    var syncing: String? by mutableStateOf(null)
        private set

    /**
     * The outcome of each account's most recent sync, keyed by account id. Kept for the
     * session only.
     */
    var lastSync: Map<String, EventSyncResult> by mutableStateOf(emptyMap())
        private set

    /** Whether a calendar is being created right now, so the button is not double-tapped. */
    var creatingCalendar: Boolean by mutableStateOf(false)
        private set

    /**
     * Why the last attempt to create a calendar failed, for the UI to say rather than
     * show nothing. Cleared when the next attempt starts.
     */
    var calendarFailure: String? by mutableStateOf(null)
        private set

    // Example: once an account of a browser provider is connected, that provider drops out of this
    // list. Password providers stay listed.
    val availableProviders: List<CalendarProvider>
        get() = CalendarProvider.entries.filter { provider ->
            // Password providers can always add another account. Other providers are
            // listed only while no account of theirs is connected.
            provider.signIn == SignInMethod.Password || accounts.none { it.provider == provider }
        }

    fun calendarsFor(accountId: String): List<RemoteCalendar> = calendars[accountId] ?: emptyList()

    /**
     * Connect [provider] in a browser window.
     *
     * @param addNewEvents Whether new events are added by default. Defaults on.
     */
    fun connect(provider: CalendarProvider, direction: SyncDirection, addNewEvents: Boolean = true) {
        connect(SignInRequest.Browser(provider, direction, addNewEvents))
    }

    /**
     * Connect an account that signs in with a username and password.
     *
     * @param serverUrl Optional server address; a blank one is treated as none.
     */
    fun connectWithPassword(
        provider: CalendarProvider,
        direction: SyncDirection,
        emailAddress: String,
        password: String,
        serverUrl: String? = null,
        addNewEvents: Boolean = true,
    ) {
        val email = emailAddress.trim()
        // Whitespace alone counts as no server and becomes null. The password is passed on exactly
        // as typed.
        val server = serverUrl?.trim()?.takeIf { it.isNotEmpty() }
        connect(SignInRequest.Password(provider, direction, email, password, server, addNewEvents))
    }

    /**
     * Whether [provider]'s browser sign-in is configured on this build, so the UI does not
     * offer a Connect that would land on an error. A connector with no notion of "configured"
     * is treated as ready.
     */
    fun canSignIn(provider: CalendarProvider): Boolean =
        connector.browserConnector()?.isConfigured(provider) ?: true

    private fun connect(request: SignInRequest) {
        // One sign-in at a time; a second request while one runs is ignored.
        if (connecting != null) return
        connecting = request.provider
        // A new attempt hides the previous failure.
        lastFailure = null

        scope.launch {
            // Set inside the coroutine and cleared in finally, so it is true only while the body
            // is waiting on the connector.
            signInRunning = true
            try {
                val outcome = connector.signIn(request)
                when (outcome) {
                    is SignInOutcome.Connected -> store(outcome)
                    SignInOutcome.Cancelled -> Unit
                    // Returns before the `connecting = null` below, so the provider stays marked
                    // as connecting until completeBrowserSignIn or forgetAbandonedSignIn clears
                    // it. The finally block still runs, so signInRunning is false by then.
                    SignInOutcome.InBrowser -> return@launch // finishes in completeBrowserSignIn
                    else -> lastFailure = outcome
                }
                connecting = null
            } finally {
                signInRunning = false
            }
        }
    }

    /**
     * Hand the browser's return link to the connector, to finish the flow
     * [connector] started. [connecting] is cleared once the exchange has landed either way.
     */
    fun completeBrowserSignIn(redirect: SignInRedirect) {
        // A connector without browser support ignores the redirect, and finishingSignIn stays
        // false.
        val browser = connector.browserConnector() ?: return
        finishingSignIn = true
        scope.launch {
            try {
                when (val outcome = browser.complete(redirect)) {
                    is SignInOutcome.Connected -> store(outcome)
                    SignInOutcome.Cancelled -> Unit
                    else -> lastFailure = outcome
                }
            } finally {
                finishingSignIn = false
                // Cleared in finally, so a failed or thrown exchange never leaves the provider
                // stuck as connecting.
                connecting = null
            }
        }
    }

    /**
     * Forget the sign-in that is waiting on the browser, when the screen that started it
     * is gone. Does nothing while a sign-in is finishing or still running.
     */
    fun forgetAbandonedSignIn() {
        // A sign-in that has come back, or is still turning its code into a token, must
        // not be forgotten.
        if (finishingSignIn) return

        // Nor one whose launched body is still waiting on the connector.
        if (signInRunning) return

        connecting = null
    }

    internal suspend fun store(outcome: SignInOutcome.Connected) {
        // Reconnecting must not turn sync back off.
        val previous = accounts.firstOrNull { it.id == outcome.account.id }
        // A first-time account has no previous entry and is stored exactly as the connector
        // returned it.
        val account = outcome.account.carryingSettingsOf(previous)

        // Reconciled against the calendars stored before this sign-in, so a reconnect keeps their
        // settings instead of starting fresh.
        val reconciled = reconcileRemoteCalendars(
            repository.getRemoteCalendars(account.id),
            outcome.calendars,
        )
        val calendars = CalendarTagMatcher.applyDefaults(reconciled, tags(), repository.textEmbeddingModel())

        // The account is saved before its calendars, and refresh runs last, so the UI reloads both
        // together.
        repository.saveCalendarAccount(account)
        repository.saveRemoteCalendars(account.id, calendars)
        refresh()
    }

    /** Keep the enabled flag, write target and new-event default of a previously stored account. */
    private fun CalendarAccount.carryingSettingsOf(previous: CalendarAccount?): CalendarAccount =
        if (previous == null) {
            this
        } else {
            copy(
                enabled = previous.enabled,
                writeCalendarId = previous.writeCalendarId,
                addNewEventsByDefault = previous.addNewEventsByDefault,
            )
        }

    /** Re-list an account's calendars and merge the result into what is stored. */
    fun refreshCalendars(accountId: String) {
        val account = accounts.firstOrNull { it.id == accountId } ?: return
        scope.launch { refreshCalendarsNow(account) }
    }

    private suspend fun refreshCalendarsNow(account: CalendarAccount) {
        val discovered = connector.listCalendars(account)

        // An empty listing is not written back, so the stored calendars and their settings
        // are kept.
        if (discovered.isEmpty()) return

        val reconciled = reconcileRemoteCalendars(
            repository.getRemoteCalendars(account.id),
            discovered,
        )
        val merged = CalendarTagMatcher.applyDefaults(reconciled, tags(), repository.textEmbeddingModel())

        repository.saveRemoteCalendars(account.id, merged)
        refresh()
    }

    /** The status line for an account's last sync. */
    fun lastSyncLabel(accountId: String): String = when (val last = lastSync[accountId]) {
        null -> "Not synced yet"
        is EventSyncResult.Ok -> when {
            // Checked before written, so an account with nothing switched on says so instead of
            // "nothing to bring in".
            last.calendars == 0 -> "No calendars switched on"
            last.written == 0 -> "Synced, nothing to bring in"
            last.written == 1 -> "Synced 1 event"
            else -> "Synced ${last.written} events"
        }
        EventSyncResult.NeedsReauth -> "Sign in again to sync"
        is EventSyncResult.Failed -> "Could not sync: ${last.reason}"
    }

    /**
     * Re-list an account's calendars, then bring down their events through the account's
     * event reader.
     */
    fun syncEvents(accountId: String) {
        // Only one sync runs at a time, across all accounts.
        if (syncing != null) return
        val account = accounts.firstOrNull { it.id == accountId } ?: return
        // A provider with no event reader has nothing to sync.
        val sync = eventSyncs[account.provider] ?: return

        // Set before the launch, so a second tap before the coroutine starts is ignored too.
        syncing = accountId
        scope.launch {
            try {
                // Re-listing calls refresh, so calendarsFor on the next line reads the newly
                // stored list rather than the one from before the sync.
                refreshCalendarsNow(account)
                val calendars = calendarsFor(accountId)
                val result = runner.sync(account) { sync.sync(account, calendars) }
                // Flags the account before the result is recorded, so the UI never shows "Sign in
                // again" without the flag being set.
                if (result is EventSyncResult.NeedsReauth) markNeedsReauth(accountId)
                // Builds a new map, so the state sees a change. Results for other accounts are
                // kept.
                lastSync = lastSync + (accountId to result)
                refresh()
                onEventsChanged()
            } finally {
                syncing = null
            }
        }
    }

    /** Show the account as needing sign-in again, without discarding anything imported. */
    fun markNeedsReauth(accountId: String) {
        updateAccount(accountId) { it.copy(needsReauth = true) }
    }

    /**
     * Remove an account.
     *
     * @param keepEvents When true, the account's imported events stay and only their link
     *  to it is forgotten; otherwise they are deleted.
     */
    fun disconnect(accountId: String, keepEvents: Boolean) {
        val account = accounts.firstOrNull { it.id == accountId }
        // The account is looked up before deletion because refresh drops it from accounts.
        repository.deleteCalendarAccount(accountId)
        refresh()
        // The account's events are found by their source prefix.
        if (account != null) {
            // Every stored copy whose source starts with the account's prefix counts. The set
            // means each source is forgotten or deleted once, however many events share it.
            val sources = ExternalEventSync.sourcePrefixFor(account).let { prefix ->
                repository.getAllCopies().values.flatten().map { it.sourceId }
                    .filter { it.startsWith(prefix) }
                    .toSet()
            }
            for (source in sources) {
                if (keepEvents) repository.forgetEventSource(source)
                else repository.deleteEventsBySource(source)
            }
            onEventsChanged()
        }
        // Let the connector drop what it holds for the account.
        if (account != null) scope.launch { connector.forget(account) }
    }

    // ---- Per-account facts ----

    fun setDirection(accountId: String, direction: SyncDirection) =
        updateAccount(accountId) { it.copy(direction = direction) }

    fun setAddNewEvents(accountId: String, on: Boolean) =
        updateAccount(accountId) { it.copy(addNewEventsByDefault = on) }

    fun setWriteTarget(accountId: String, calendarId: String) {
        updateAccount(accountId) { it.copy(writeCalendarId = calendarId) }
        // The write target is also switched on, so events written to it are not filtered out.
        updateCalendar(accountId, calendarId) { it.copy(enabled = true) }
    }

    /**
     * Make a calendar on the provider, and write to it from now on.
     *
     * Reports failures in [calendarFailure].
     */
    fun createWriteCalendar(accountId: String, name: String) {
        val trimmed = name.trim()
        // Blank names and taps while a creation is running are ignored.
        if (trimmed.isEmpty() || creatingCalendar) return
        val account = accounts.firstOrNull { it.id == accountId } ?: return

        // A provider with no reader has nowhere to make the calendar.
        val sync = eventSyncs[account.provider] ?: return

        // Set before the launch, so a second tap before the coroutine starts is ignored too.
        creatingCalendar = true
        calendarFailure = null
        scope.launch {
            try {
                when (val result = sync.createCalendar(account, trimmed)) {
                    is RemoteApiResult.Ok -> {
                        // Re-list first, so the new calendar is stored before it becomes
                        // the write target.
                        refreshCalendarsNow(account)
                        setWriteTarget(accountId, result.value)
                    }
                    // An unauthorised reply both flags the account and gives the user a reason, so
                    // the attempt does not fail silently.
                    RemoteApiResult.Unauthorised -> {
                        markNeedsReauth(accountId)
                        calendarFailure = "Sign in again to make a calendar."
                    }
                    is RemoteApiResult.Failed -> calendarFailure = result.reason
                }
            } finally {
                creatingCalendar = false
            }
        }
    }

    fun setEnabled(accountId: String, enabled: Boolean) =
        updateAccount(accountId) { it.copy(enabled = enabled) }

    /**
     * Sign the account in again with both-way sync, to pick up write access.
     *
     * Identical to reconnecting; [store] keeps the account's settings.
     */
    fun grantWriteScope(accountId: String) {
        val account = accounts.firstOrNull { it.id == accountId } ?: return
        // Reuses the account's new-event default so the reconnect does not reset it.
        connect(account.provider, SyncDirection.BothWays, account.addNewEventsByDefault)
    }

    // ---- Per-calendar facts ----

    /**
     * Include or exclude one calendar.
     *
     * Excluding stops at the last included calendar, so an account never has none.
     */
    fun setCalendarIncluded(accountId: String, calendarId: String, included: Boolean) {
        val current = calendarsFor(accountId)
        // Example: with two calendars switched on, one can be excluded. With one left, a request
        // to exclude is ignored. Including is always allowed.
        if (!included && current.count { it.enabled } <= 1) return
        updateCalendar(accountId, calendarId) { it.copy(enabled = included) }
    }

    /** Tag one calendar with the user's choice. */
    fun setCalendarTag(accountId: String, calendarId: String, tagName: String?) =
        updateCalendar(accountId, calendarId) {
            // A chosen tag has no match score, so any score from automatic tagging is cleared.
            it.copy(tagName = tagName, tagOrigin = TagOrigin.Chosen, tagScore = null)
        }

    fun setAccountTag(accountId: String, tagName: String) {
        // Every calendar of the account gets the tag. An account with no calendars saves an empty
        // list.
        val updated = calendarsFor(accountId).map {
            it.copy(tagName = tagName, tagOrigin = TagOrigin.Chosen, tagScore = null)
        }
        repository.saveRemoteCalendars(accountId, updated)
        refresh()
    }

    // ---- Persistence helpers ----

    private fun updateAccount(accountId: String, change: (CalendarAccount) -> CalendarAccount) {
        val account = accounts.firstOrNull { it.id == accountId } ?: return
        repository.saveCalendarAccount(change(account))
        refresh()
    }

    private fun updateCalendar(
        accountId: String,
        calendarId: String,
        change: (RemoteCalendar) -> RemoteCalendar,
    ) {
        // An unknown calendarId leaves the list unchanged, but it is still saved and refreshed.
        val updated = calendarsFor(accountId).map {
            if (it.calendarId == calendarId) change(it) else it
        }
        repository.saveRemoteCalendars(accountId, updated)
        refresh()
    }

    private fun refresh() {
        accounts = repository.getCalendarAccounts()
        calendars = loadAllCalendars()
    }

    // Reads accounts from the repository rather than the accounts property, so it gives the same
    // result during construction and in refresh.
    private fun loadAllCalendars(): Map<String, List<RemoteCalendar>> =
        repository.getCalendarAccounts().associate { it.id to repository.getRemoteCalendars(it.id) }
}
