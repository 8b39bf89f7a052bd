package com.ralrazo

import androidx.compose.runtime.MutableState
import com.ralrazo.data.EventRepository
import com.ralrazo.drafts.DraftBook
import com.ralrazo.drafts.DraftKeeper
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.combineTagDefaults
import com.ralrazo.models.isAnyVariant
import com.ralrazo.models.isGroupBase
import com.ralrazo.models.units.Month
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.new_event.NewEventTags
import com.ralrazo.ui.screens.event_group.EventGroupWizardState
import com.ralrazo.ui.screens.event_group.shiftsOf
import com.ralrazo.ui.screens.event_group.splitRule
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Holds the calendar's state and logic.
 */
class CalendarState {
    private lateinit var repository: EventRepository

    // Rota detail view state
    private var rotaSnapshot: Map<String, RotaSnapshot>? = null
    private lateinit var rotaSelectedShiftIdState: MutableState<String?>
    private lateinit var rotaMonthState: MutableState<Month>

    // How the event being created was launched
    private lateinit var newEventAnchorState: MutableState<NewEventAnchor?>

    // The create wizard's "group" step, present while creating an Event Group
    private lateinit var eventGroupWizardState: MutableState<EventGroupWizardState?>

    private lateinit var draftBook: DraftBook
    private lateinit var draftKeeper: DraftKeeper

    /**
     * Applies the given per-shift DSL rules (shift event id -> rule text) by editing the rule in
     * place on each shift event of the open event group.
     */
    fun applyShiftRules(rules: Map<String, String>) {
        val group = selectedEventGroup ?: return
        shiftsOf(group).filter { it.id in rules }.forEach { shift ->
            val newRule = rules.getValue(shift.id)
            // The painted start only moves earlier than the shift's start, never later.
            val paintedStart = splitRule(newRule).additions.minOrNull()
                ?.takeIf { it < shift.startDate }
                ?: shift.startDate
            // Example: additions of the 3rd and 10th on a shift starting the 5th give a start of
            // the 3rd; with no additions, or none before the 5th, the start stays the 5th.
            val updated = shift.copy(dslRule = newRule, startDate = paintedStart)
            // Looked up by the shift's current start date, because updated may carry an earlier
            // painted start.
            repository.updateEvent(shift.startDate, shift.id, updated)
            // Needs the unedited shift as well as the edited one, so the covered days before and
            // after the rule change can be compared.
            dropCopiesOfDaysTakenOff(shift, updated)
        }
        // Alerts are rearmed once, after every shift has been written, not once per shift.
        repository.rearmAlerts()
        rereadOpenEventGroup()
        refreshEvents()
    }

    /**
     * Deletes the single-instance copies of [before] on days that [after] no longer covers.
     */
    private fun dropCopiesOfDaysTakenOff(before: EventSeries, after: EventSeries) {
        val copies = repository.allRawEvents.filter {
            it.relation == EventRelation.SingleInstanceVariant && it.parentId == before.id
        }
        copies.forEach { copy ->
            val day = copy.startDate
            // A one-day range tests whether that single day is covered. A copy is deleted only
            // when its day was covered before and is not covered now. Copies on days the old rule
            // never covered are kept.
            val wasOn = before.datesBetween(day, day).contains(day)
            val isOn = after.datesBetween(day, day).contains(day)
            if (wasOn && !isOn) repository.deleteEvent(day, copy.id)
        }
    }

    /**
     * The dates a shift occurs on: its DSL-rule expansion plus the start dates of its
     * single-instance variants. Empty when the shift has no rule.
     */
    fun shiftOccurrences(shift: EventSeries): Set<LocalDate> {
        // A blank rule gives no dates, even when single-instance variants exist.
        if (shift.dslRule.isBlank()) return emptySet()
        val fromRule = expandRuleForPreview(
            shift.dslRule, shift.startDate, shift.endDate, series = shift,
        ).toSet()
        val lastingMoves = shift.variantEvents
            .filter { it.relation == EventRelation.SingleInstanceVariant }
            .map { it.startDate }
        // Dates from the rule and from variants merge as a set, so a variant on a day the rule
        // already covers adds nothing.
        return fromRule + lastingMoves
    }

    var rotaSelectedShiftId: String?
        get() = rotaSelectedShiftIdState.value
        set(value) {
            rotaSelectedShiftIdState.value = value
        }

    var rotaMonth: Month
        get() = rotaMonthState.value
        set(value) {
            rotaMonthState.value = value
        }

    /**
     * Opens the rota detail for the open event group, snapshotting its shifts' rules and dates
     * so cancel can restore them.
     */
    fun openRotaDetail() {
        val group = selectedEventGroup ?: return
        // Keyed by shift id. On cancel, shifts missing from this map are left as they are.
        rotaSnapshot = shiftsOf(group).associate {
            it.id to RotaSnapshot(it.dslRule, it.startDate, it.endDate, it.occurrenceLimit)
        }
        setCurrentTab(Tab.RotaDetail)
    }

    fun closeRotaDetail() {
        rotaSnapshot = null
        setCurrentTab(Tab.EventGroupDetail)
    }

    /**
     * Restores every shift that changed since [openRotaDetail] to its snapshot, then leaves the
     * rota detail.
     */
    fun cancelRotaDetail() {
        val before = rotaSnapshot
        val group = selectedEventGroup
        // Without a snapshot or an open group, cancel only leaves the rota detail.
        if (before != null && group != null) {
            shiftsOf(group).mapNotNull { shift ->
                before[shift.id]?.takeIf { it.differsFrom(shift) }?.let { shift to it }
            }.forEach { (shift, was) ->
                repository.updateEvent(
                    shift.startDate,
                    shift.id,
                    shift.copy(
                        startDate = was.startDate,
                        endDate = was.endDate,
                        dslRule = was.dslRule,
                        occurrenceLimit = was.occurrenceLimit,
                    ),
                )
            }
            repository.rearmAlerts()
            // Reopened by id so the detail view shows the restored shifts, not the stale group
            // object.
            openEventGroupById(group.id)
            refreshEvents()
        }
        rotaSnapshot = null
        setCurrentTab(Tab.EventGroupDetail)
    }

    fun closeEventGroup() {
        setSelectedEventGroup(null)
        setCurrentTab(returnTab)
    }

    /** The group base a variant event belongs to, or null when it has none. */
    fun groupBaseOf(event: EventSeries): EventSeries? {
        if (!event.relation.isAnyVariant()) return null
        return event.parentId?.let { findRawEvent(it) }?.takeIf { it.isGroupBase }
    }

    fun openInnerEventDetail(inner: EventInstance, outer: EventSeries) {
        setSelectedInnerEventDetail(InnerEventDetail(inner, outer))
        setCurrentTab(Tab.InnerEventDetail)
    }

    /**
     * Opens an event as an inner event when it sits inside another loaded event, otherwise as a
     * regular event.
     */
    fun openEventDetailSmart(event: EventSeries, occurrence: LocalDate, tick: LocalTime? = null) {
        // The event's own outer event wins. Otherwise the first loaded instance listing it as an
        // inner event is used.
        val outer = event.outerEvent
            ?: loadedEvents.values.flatten()
                .firstOrNull { instance -> instance.innerEvents.any { it.id == event.id } }
                ?.event
        if (outer != null) {
            openInnerEventDetail(EventInstance(event, occurrence), outer)
        } else {
            openEventDetail(event, occurrence, tick)
        }
    }

    fun startEditingEvent(event: EventSeries) {
        // Refusals are checked before any saved draft, so a refused event never resumes one.
        if (refusesPartnerEvent(event, "edit")) return
        if (refusesInviteCopy(event, "edit")) return
        draftBook.forEvent(event.id)?.let {
            // Editing returns early only when the draft is actually resumed. Otherwise a fresh
            // edit starts.
            if (resumeDraft(it)) return
        }
        setRestoringForm(null)
        draftKeeper.begin()
        setEditingEvent(event)
        setEditorSplitAt(null)
        setPendingEditorSplit(null)
        setNewEventStartDate(null)
        setCurrentTab(Tab.NewEvent)
    }

    fun startNewEvent(
        date: LocalDate?,
        prefill: NewEventPrefill? = null,
        anchor: NewEventAnchor? = null,
    ) {
        // This only shows the tag picker. The draft keeper starts and the tab changes later, when
        // the choices are confirmed.
        newEventAnchor = anchor
        setEditingEvent(null)
        setNewEventStartDate(date)
        setNewEventTags(NewEventTags.None)
        setTagStepKind(null)
        setTagStepPicks(emptyList())
        setNewEventPrefill(prefill)
        setNewCalendarItemKind(CalendarItemKind.Event)
        setNewEventParsedForm(null)
        setShowDescribeItForNewEvent(false)
        clearPendingChild()
        setShowTagPickerForNewEvent(true)
    }

    fun startNewEventFromDrag(date: LocalDate, prefill: NewEventPrefill, tags: List<EventTag>) {
        setRestoringForm(null)
        draftKeeper.begin()
        newEventAnchor = null
        setEditingEvent(null)
        setNewEventStartDate(date)
        setNewEventPrefill(prefill)
        setNewCalendarItemKind(CalendarItemKind.Event)
        setNewEventParsedForm(null)
        setShowDescribeItForNewEvent(false)
        clearPendingChild()
        // Tags with conflicting defaults go through the tag step first.
        if (combineTagDefaults(tags).conflicts.isNotEmpty()) {
            setNewEventTags(NewEventTags.None)
            setTagStepKind(CalendarItemKind.Event)
            setTagStepPicks(tags)
            setShowTagPickerForNewEvent(true)
            return
        }
        setNewEventTags(NewEventTags.of(tags))
        setShowTagPickerForNewEvent(false)
        setCurrentTab(Tab.NewEvent)
    }

    var newEventAnchor: NewEventAnchor?
        get() = newEventAnchorState.value
        private set(value) {
            newEventAnchorState.value = value
        }

    fun confirmNewEventChoices(kind: CalendarItemKind, tags: NewEventTags) {
        setRestoringForm(null)
        draftKeeper.begin()
        setNewCalendarItemKind(kind)
        setNewEventTags(tags)
        setShowTagPickerForNewEvent(false)
        setCurrentTab(Tab.NewEvent)
    }

    fun dismissTagPickerForNewEvent() {
        setShowTagPickerForNewEvent(false)
    }

    fun startDescribingNewEvent() {
        setShowTagPickerForNewEvent(false)
        setShowDescribeItForNewEvent(true)
    }

    fun dismissDescribeItForNewEvent() {
        setShowDescribeItForNewEvent(false)
        // Backing out of describing returns to the tag picker rather than closing the flow.
        setShowTagPickerForNewEvent(true)
    }

    fun confirmDescribedDraft(form: NewEventFormState) {
        setRestoringForm(null)
        draftKeeper.begin()
        setNewEventParsedForm(form)
        setNewCalendarItemKind(form.kind)
        // Tags are cleared here because the parsed form supplies the kind and other fields.
        setNewEventTags(NewEventTags.None)
        setShowDescribeItForNewEvent(false)
        setShowTagPickerForNewEvent(false)
        setCurrentTab(Tab.NewEvent)
    }

    var eventGroupWizard: EventGroupWizardState?
        get() = eventGroupWizardState.value
        private set(value) {
            eventGroupWizardState.value = value
        }

    fun startCreatingEventGroup(tags: NewEventTags) {
        draftKeeper.begin()
        setShowTagPickerForNewEvent(false)
        eventGroupWizard = EventGroupWizardState(tags)
        setCurrentTab(Tab.NewEventGroup)
    }
}
