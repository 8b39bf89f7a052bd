package com.ralrazo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.calendarsync.CalendarAccountsState
import com.ralrazo.calendarsync.ExternalDeletes
import com.ralrazo.calendarsync.caldav.CalDavClient
import com.ralrazo.data.CopyConflict
import com.ralrazo.data.EventRepository
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.save.PendingEditorSplit
import com.ralrazo.save.PendingWholeSeriesSave
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.new_event.NewEventTags
import com.example.cal.RuleOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * Orchestrates calendar state, backed by [repository]. It exposes the selected
 * event, the new-event flow's state and the OS-calendar sync toggle.
 */
class CalendarState(
    private val repository: EventRepository,
    private val scope: CoroutineScope,
) {
    /** The tapped occurrence open as a detail dialog, or null. */
    var selectedOccurrence: OpenOccurrence? by mutableStateOf(null)

    /** The selected occurrence as an (event, day) pair; setting it opens that day's occurrence. */
    var selectedEventDetail: Pair<EventSeries, LocalDate>?
        get() = selectedOccurrence?.let { it.event to it.at.date }
        set(value) {
            // A null pair clears the selection. Otherwise the day is wrapped as a RuleOutput, and
            // the getter reads the pair back out of selectedOccurrence, so the two properties
            // never disagree.
            selectedOccurrence = value?.let { (event, day) -> OpenOccurrence(event, RuleOutput(day)) }
        }

    /** The inner event whose tapped occurrence is open as a detail dialog. */
    var selectedInnerEventDetail: InnerEventDetail? by mutableStateOf(null)

    /**
     * The series open in the dedicated full-page edit screen, or null when
     * the screen is closed.
     */
    var editingEvent: EventSeries? by mutableStateOf(null)

    /** The occurrence the editor splits the series at, or null. */
    var editorSplitAt: RuleOutput? by mutableStateOf(null)

    /** A split save awaiting the user's answer, or null. */
    var pendingEditorSplit: PendingEditorSplit? by mutableStateOf(null)

    /** How many hosts currently show the every-event / this-event prompt. */
    internal var everyEventPromptHosts: Int = 0

    /** A full-series save awaiting its every/once answer, or null. */
    var pendingWholeSeriesSave: PendingWholeSeriesSave? by mutableStateOf(null)

    var newEventStartDate: LocalDate? by mutableStateOf(null)

    /** Per-slot event tags chosen for the new event. */
    var newEventTags: NewEventTags by mutableStateOf(NewEventTags())
        private set

    /**
     * Which slot ([CalendarItemKind.ONE_OFF]/[CalendarItemKind.EVERY]) the
     * tag pick in flight belongs to, or null when no pick is in flight.
     */
    var tagStepKind: CalendarItemKind? by mutableStateOf(null)
        private set

    /** The tags picked in the current tag step. */
    var tagStepPicks: List<EventTag> by mutableStateOf(emptyList())
        private set

    /** Prefill for a new event, seeded from an existing event. */
    var newEventPrefill: NewEventPrefill? by mutableStateOf(null)
        private set

    /** The calendar-item kind (One Off / Every X days) for the new event. */
    var newCalendarItemKind: CalendarItemKind by mutableStateOf(CalendarItemKind.EVERY)
        private set

    /** True while the new-event tag-picker sheet is open. */
    var showTagPickerForNewEvent: Boolean by mutableStateOf(false)
        private set

    /** True while the new-event describe-it sheet is open. */
    var showDescribeItForNewEvent: Boolean by mutableStateOf(false)
        private set

    /** Parsed fields for the new-event create form. */
    var newEventParsedForm: NewEventFormState? by mutableStateOf(null)
        private set

    /** Pending relation for the next-created event, or null. */
    var pendingChildRelation: ChildRelation? by mutableStateOf(null)

    /** Parent id for the next-created child event, or null. */
    var pendingParentEventId: String? by mutableStateOf(null)

    /** The pending parent's rule, or null. */
    var pendingParentDslRule: String? by mutableStateOf(null)

    /** The pending parent event, or null. */
    var pendingParentEvent: EventSeries? by mutableStateOf(null)
        private set

    /** The live parent held for a draft parent tag, or null. */
    var pendingDraftParent: EventSeries? by mutableStateOf(null)
        private set

    /** Whether OS-calendar sync is on. */
    var osCalendarSyncEnabled: Boolean by mutableStateOf(false)

    /** The event tags. */
    var tags: List<EventTag> by mutableStateOf(emptyList())
        private set

    /**
     * The client is built on first access, not when CalendarState is constructed.
     */
    private val calDavClient: CalDavClient by lazy { CalDavClient() }

    /**
     * The accounts state is created on first access and shares this class's repository and scope.
     */
    val calendarAccounts: CalendarAccountsState by lazy { CalendarAccountsState(repository, scope) }

    val externalDeletes: ExternalDeletes by lazy { ExternalDeletes(repository) }

    /** Copy conflicts keyed by id. */
    var copyConflicts: Map<String, List<CopyConflict>> by mutableStateOf(emptyMap())
        private set

    /** Turns OS-calendar sync on, then requests calendar permission. */
    fun enableOsCalendarSync(
        requestPermission: (((Boolean) -> Unit) -> Unit) = { grant ->
            // Default: grant immediately.
            grant(true)
        },
    ) {
        // Sync is switched on before the permission request, so it already reads as on while the
        // prompt is showing. With the default requester the grant arrives at once and sync simply
        // stays on.
        osCalendarSyncEnabled = true
        // Every path here writes the in-memory flag and the repository setting together, keeping
        // the two in step. Any new path should do the same.
        repository.setOsSyncEnabled(true)
        // The callback may run later. Only a denial undoes the change, and if the callback never
        // runs, sync stays on.
        requestPermission { granted ->
            if (!granted) {
                // Permission denied: turn the sync back off.
                osCalendarSyncEnabled = false
                repository.setOsSyncEnabled(false)
            }
        }
    }

    /** The user declined the OS-calendar sync prompt; keeps sync off. */
    fun declineOsCalendarSync() {
        osCalendarSyncEnabled = false
        repository.setOsSyncEnabled(false)
    }

    /** Turn OS-calendar sync off, keeping or removing the imported events. */
    fun disableOsCalendarSync(keepEvents: Boolean) {
        // The flag and the setting flip off synchronously, before the observer stops and before
        // any cleanup runs. The UI sees sync off at once, even though the events are handled
        // afterwards.
        osCalendarSyncEnabled = false
        repository.setOsSyncEnabled(false)
        stopOsCalendarObserver()

        // The cleanup runs in scope after this function returns, so imported events may still be
        // present for a while. keepEvents is passed through unchanged.
        scope.launch { disableOsCalendarSyncJob(keepEvents, repository) }
    }
}
