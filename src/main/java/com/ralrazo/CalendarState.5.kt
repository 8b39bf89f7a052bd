package com.ralrazo

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.calendarsync.ExternalEventSync
import com.ralrazo.data.ConflictChoice
import com.ralrazo.data.CopyConflict
import com.ralrazo.data.EventRepository
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.colours.TagFilterState
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

class CalendarState(
    val repository: EventRepository,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the Main dispatcher
     * keeps Compose state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // How many times a new window replaced the one on screen.
    private val windowChangesInPlace = AtomicInteger()
    /** Resolve a copy conflict with the chosen side, then move on to the next change while reviewing. */
    fun resolveConflict(conflict: CopyConflict, choice: ConflictChoice) {
        scope.launch {
            repository.resolveConflict(conflict, choice)
            // Keeping our version: sync the copy's account so the change gets pushed.
            if (choice == ConflictChoice.KeepOurs) {
                externalDeletes.accountOf(conflict.copy)?.let { calendarAccounts.syncEvents(it.id) }
            }
            // Refreshed before moving on so openNextChange sees the conflicts as they are after
            // resolving.
            refreshEvents()
            refreshConflicts()
            if (reviewTotal > 0) openNextChange(after = conflict.eventId)
        }
    }

    // --- review mode ---

    /** How many conflicts there were when review began; 0 = not reviewing. See [startReviewingChanges]. */
    private var reviewTotal by mutableStateOf(0)

    /**
     * Begin reviewing conflicts as a fixed sequence. Captures the total now so a resolved conflict
     * still counts toward it — "3 of 16" stays 16 rather than shrinking.
     */
    fun startReviewingChanges() {
        refreshConflicts()
        // Refreshed first so the total counts current conflicts.
        reviewTotal = copyConflicts.size
    }

    fun stopReviewingChanges() {
        reviewTotal = 0
    }

    /**
     * "3 of 16" for [eventId], or null when it's a single change with nothing to count off — show
     * nothing rather than "1 of 1".
     */
    fun reviewPosition(eventId: String): String? {
        val total = reviewTotal
        // Also null once this event is no longer a conflict.
        if (total < 2 || !copyConflicts.containsKey(eventId)) return null
        // Resolved count plus one: with total 16 and 13 left, this shows "4 of 16". Clamped at 0
        // for when more conflicts exist than at the start.
        return "${(total - copyConflicts.size).coerceAtLeast(0) + 1} of $total"
    }

    /** Open the next remaining change, or end review once there is none. */
    private fun openNextChange(after: String) {
        // The resolved id is skipped in case the refresh still lists it, so review never reopens
        // the same change.
        val next = copyConflicts.keys.firstOrNull { it != after }
        // Review also ends when the next change can't be opened.
        if (next == null || !openEventById(next)) stopReviewingChanges()
    }

    // --- copying an event to external calendars ---

    /**
     * Store the chosen export calendars for an event, remove stale pushed copies and sync the
     * chosen accounts.
     */
    fun applyExternalCalendars(eventId: String, chosen: Map<String, String>) {
        // Captured before the new choices are stored.
        val old = repository.getCopies(eventId).filter { it.pushed }
        repository.setExportChoices(eventId, chosen)
        // Pushed copies whose account is still chosen but whose calendar no longer matches the choice.
        val syncedBack = old.filter { copy ->
            val account = externalDeletes.accountOf(copy) ?: return@filter false
            // Only accounts still chosen count; a copy matches when its sourceId equals the
            // account prefix plus the chosen calendar id.
            account.id in chosen &&
                chosen[account.id]?.let { ExternalEventSync.sourcePrefixFor(account) + it } != copy.sourceId
        }
        externalDeletes.deleteElsewhere(eventId, syncedBack, null)
        // Only chosen accounts are synced here.
        calendarAccounts.accounts.filter { it.id in chosen }.forEach {
            calendarAccounts.syncEvents(it.id)
        }
    }

    private var tagFilterState by mutableStateOf(TagFilterState())

    /** Filter state for filtered browse mode. */
    var tagFilter: TagFilterState
        get() = tagFilterState
        private set(value) { tagFilterState = value }

    /** Selected owner filter; null when none is selected. */
    private var selectedOwnerIdState by mutableStateOf<String?>(null)
    var selectedOwnerId: String?
        get() = selectedOwnerIdState
        private set(value) { selectedOwnerIdState = value }

    /** The events currently on screen, keyed by day. */
    private var loadedEventsValueState by mutableStateOf<Map<LocalDate, List<EventInstance>>>(emptyMap())

    private var loadedEventsValue: Map<LocalDate, List<EventInstance>>
        get() = loadedEventsValueState
        set(value) { loadedEventsValueState = value }

    /** Bumped once per window put on screen. */
    private var eventsRevisionState by mutableIntStateOf(0)
    var eventsRevision: Int
        get() = eventsRevisionState
        private set(value) { eventsRevisionState = value }

    /** The window on screen. Assigning a new window puts it on screen. */
    private var loadedEvents: Map<LocalDate, List<EventInstance>>
        get() = loadedEventsValue
        set(value) {
            // Counted only through this setter; putOnScreen alone does not count.
            windowChangesInPlace.incrementAndGet()
            putOnScreen(value)
        }

    /** Put a window on screen and bump [eventsRevision]. */
    private fun putOnScreen(window: Map<LocalDate, List<EventInstance>>) {
        loadedEventsValue = window
        eventsRevision++
    }

    /** Events keyed by day, derived from the window on screen. */
    private val eventsState: State<Map<LocalDate, List<EventInstance>>> = derivedStateOf {
        // Recomputed whenever a state read here changes, such as the window or the tag filter.
        eventColours.deriveEvents(loadedEvents, tagFilter, leftTags,
            { releasedInvites[it.person] }, service.purposes,
            service.crossedOutInvites, eventDescriptionsState)
    }
    val events: Map<LocalDate, List<EventInstance>> get() = eventsState.value

    var crossedOutInvites by mutableStateOf<Set<String>>(emptySet())
        private set

    var inviteCopies by mutableStateOf<Map<String, String>>(emptyMap())
        private set

}
