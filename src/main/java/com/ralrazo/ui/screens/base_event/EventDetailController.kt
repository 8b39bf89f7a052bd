package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventSeries
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.canAnchorToCompletion
import com.ralrazo.models.canMoveDay
import com.ralrazo.models.movedTo
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.models.startOn
import com.ralrazo.models.time
import com.ralrazo.models.timesFromRule
import com.ralrazo.models.withHours
import com.ralrazo.save.movesOnlyItsHours
import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralrazo.ui.components.ConfirmEditDialog
import com.ralrazo.ui.components.EditScopeDialog
import com.ralrazo.ui.components.MoveOneTimeDialog
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.ui.new_event.TimeSync
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus

/**
 * Owns the logic of the event detail screen: the edited values, the pending scope, confirm and
 * move questions, and the saves they lead to.
 *
 * Repeating events: the detail shows the *occurrence's* start ([shownStart]), not the series' time.
 */
@Stable
class EventDetailController(
    val event: EventSeries,
    val occurrence: LocalDate,
    /**
     * The concrete firing being opened, or null when none was singled out. Drives [shownStart].
     */
    val tick: LocalTime? = null,
    private val editStateHolder: MutableState<EventDetailEditState>,
    private val alertsHolder: MutableState<TreeSet<EventAlert>>,
    private val disabledDefaultsHolder: MutableState<Set<String>> = mutableStateOf(event.disabledDefaultAlerts),
    private val pendingEditHolder: MutableState<EventSeries?>,
    private val pendingEditorHolder: MutableState<Boolean>,
    private val pendingEditConfirmHolder: MutableState<Boolean>,
    /**
     * A save that would change the start of a rule-timed event, held until the user decides
     * how to apply it.
     */
    private val pendingMoveHolder: MutableState<EventSeries?> = mutableStateOf(null),
    /** Saves to the whole series. */
    private val onSaveToSeries: (EventSeries) -> Unit,
    private val onSaveToOccurrence: (EventSeries) -> Unit,
    private val onOpenSeriesEditor: () -> Unit,
    private val onOpenOccurrenceEditor: () -> Unit,
    /**
     * Splits the series at the shown occurrence: gets the original event, the occurrence, and the
     * edited series for the part from there on. Defaults to a no-op.
     */
    private val onSaveFromHereOnward: (
        edited: EventSeries,
        moving: RuleOutput,
        new: EventSeries
    ) -> Unit = { _, _, _ -> },
    /** When true, saves go to the whole series without asking for a scope. */
    private val wholeSeriesOnly: Boolean = false
) {
    // Writes go through the holder, so Compose observes every change.
    var editState: EventDetailEditState
        get() = editStateHolder.value
        set(value) { editStateHolder.value = value }

    var currentAlerts: TreeSet<EventAlert>
        get() = alertsHolder.value
        set(value) { alertsHolder.value = value }

    var disabledDefaults: Set<String>
        get() = disabledDefaultsHolder.value
        set(value) { disabledDefaultsHolder.value = value }

    // A scope question is open for either a held save or an editor request.
    val awaitingScopeChoice: Boolean
        get() = pendingEditHolder.value != null || pendingEditorHolder.value

    /** Opening the editor of an event that doesn't ask for a scope waits for a confirmation. */
    val awaitingEditConfirm: Boolean
        get() = pendingEditConfirmHolder.value

    val awaitingMoveChoice: Boolean
        get() = pendingMoveHolder.value != null

    /** The occurrence being shown: its day and, if singled out, its time. */
    val shownAt: RuleOutput
        get() = RuleOutput(occurrence, tick)
    val shownStart: LocalTime
        get() = event.startOn(shownAt).time

    // --- edit scope: only asked for an event that repeats ---

    val asksEditScope: Boolean
        get() = event.repeatsMoreThanOnce && !wholeSeriesOnly

    /**
     * Whether a time-only change is offered the "this and following events" split: on a series
     * that asks for a scope, whose times don't come from its rule, and that isn't anchored to
     * completion.
     */
    private val offersTimeSplitScope: Boolean
        get() = asksEditScope && !event.timesFromRule
            && (!event.kind.canAnchorToCompletion
                || event.recurrenceAnchor != RecurrenceAnchor.AfterCompletion)

    /** Whether [after] differs from [before] only in its hours. */
    private fun isTimeOnlyChange(before: EventSeries, after: EventSeries): Boolean =
        movesOnlyItsHours(before, after)

    // This is true only when a save is held, the split is offered, and the held change moves only
    // the hours. The == true turns a missing save into false.
    internal val awaitingTimeScopeChoice: Boolean
        get() = pendingEditHolder.value?.let { offersTimeSplitScope && isTimeOnlyChange(event, it) } == true

    /** The event with the current edits applied: title, rule, alerts, disabled defaults, hours and anchors. */
    fun currentEvent(): EventSeries =
        event.copy(
            title = editState.title, dslRule = editState.dslRule, alerts = currentAlerts,
            disabledDefaultAlerts = disabledDefaults,
        ).withHours(editState.startTime, editState.duration).let { edited ->
            edited.copy(
                startAnchor = editState.startAnchor ?: edited.startAnchor,
                endAnchor = editState.endAnchor ?: edited.endAnchor,
            )
        }

    /** Whether the shown occurrence can be moved to another day. */
    val canMoveDay: Boolean get() = event.canMoveDay(occurrence)

    /** Moves the edited event to [day], unless it can't move or is already there. */
    fun moveTo(day: LocalDate) {
        // Moving to the day already shown does nothing. A move always goes to the whole series
        // without asking for a scope.
        if (!canMoveDay || day == occurrence) return
        onSaveToSeries(currentEvent().movedTo(day))
    }

    /**
     * Commits an edit. A change to the start of a rule-timed event is held on [pendingMoveHolder];
     * otherwise an event that asks for a scope waits for the answer, and any other is saved to the
     * series.
     */
    fun save(updated: EventSeries) {
        // This check comes first, so a rule-timed event whose start moved is held for a move
        // choice and never asked for a scope, even if it repeats. It compares against shownStart,
        // the occurrence's start, not the series' own time.
        if (event.timesFromRule && updated.time != shownStart) {
            pendingMoveHolder.value = updated
        } else if (asksEditScope) {
            pendingEditHolder.value = updated
        } else {
            onSaveToSeries(keptOnItsSchedule(updated))
        }
    }

    /** Gives a rule-timed event back its own start, keeping the edited duration. */
    private fun keptOnItsSchedule(updated: EventSeries): EventSeries =
        if (event.timesFromRule) updated.withHours(event.time, updated.duration) else updated

    /** Saves to the whole series without asking for a scope, for saves whose scope was already chosen. */
    fun saveToSeries(updated: EventSeries) = onSaveToSeries(keptOnItsSchedule(updated))

    fun openEditor() {
        // Asks for the scope when the event repeats, otherwise for a confirmation.
        if (asksEditScope) pendingEditorHolder.value = true else pendingEditConfirmHolder.value = true
    }

    // --- resolving whichever question is pending ---

    /** The user confirmed opening the editor: open the series editor. */
    internal fun confirmEdit() {
        // The confirmation flag is cleared before the editor opens, so the dialog doesn't stay up
        // behind it.
        pendingEditConfirmHolder.value = false
        onOpenSeriesEditor()
    }

    internal fun cancelEditConfirm() { pendingEditConfirmHolder.value = false }

    /** The "every event or just this one?" answer — whichever window it was asked from. */
    internal fun resolveScope(everyEvent: Boolean) {
        // The pending save is read before both flags are cleared, so the question closes before
        // any callback runs. A held save takes precedence over an editor request.
        val pending = pendingEditHolder.value
        pendingEditHolder.value = null
        pendingEditorHolder.value = false
        when {
            // Series saves pass through keptOnItsSchedule, so the occurrence start shown in the
            // editor can't overwrite a rule-timed series' own time. Occurrence saves keep the
            // edited time.
            pending != null && everyEvent -> onSaveToSeries(keptOnItsSchedule(pending))
            pending != null -> onSaveToOccurrence(pending)
            // With no held save, the question came from openEditor, so the answer opens an editor
            // instead of saving.
            everyEvent -> onOpenSeriesEditor()
            else -> onOpenOccurrenceEditor()
        }
    }

    /**
     * The answer to the time-edit scope question: [TimeEditScope.EveryEvent] saves to the series,
     * [TimeEditScope.ThisAndFuture] splits it at the shown occurrence, [TimeEditScope.JustThisOne]
     * saves to the occurrence.
     */
    internal fun resolveTimeEditScope(scope: TimeEditScope) {
        // Only a held save can be resolved here. Without one this returns, leaving
        // pendingEditorHolder untouched.
        val pending = pendingEditHolder.value ?: return
        pendingEditHolder.value = null
        when (scope) {
            TimeEditScope.EveryEvent -> onSaveToSeries(keptOnItsSchedule(pending))
            TimeEditScope.JustThisOne -> onSaveToOccurrence(pending)
            // This passes the unedited event, the shown day and tick, and the edited series as the
            // part from here on.
            TimeEditScope.ThisAndFuture -> onSaveFromHereOnward(event, shownAt, pending)

        }
    }

    internal fun cancelScope() {
        pendingEditHolder.value = null
        pendingEditorHolder.value = false
    }

    /** "Just this one": saves the held change to the occurrence only. */
    internal fun moveJustThisOne() {
        // The held change is cleared before saving, so the move question is closed once the save
        // runs.
        val pending = pendingMoveHolder.value ?: return
        pendingMoveHolder.value = null
        onSaveToOccurrence(pending)
    }

    /** Drops the held change and puts the shown start back into the edit state. */
    internal fun cancelMove() {
        pendingMoveHolder.value = null
        // Restoring the shown start means a later save with this state matches shownStart again
        // and is no longer held as a move.
        editState = editState.copy(startTime = shownStart, startAnchor = null, endAnchor = null)
    }

    /** The start of the held change, if any. */
    internal val pendingMoveStart: LocalTime? get() = pendingMoveHolder.value?.time
}

@Composable
fun rememberEventDetailController(
    event: EventSeries,
    occurrence: LocalDate,
    tick: LocalTime? = null,
    onSaveToSeries: (EventSeries) -> Unit,
    onSaveToOccurrence: (EventSeries) -> Unit,
    onOpenSeriesEditor: () -> Unit,
    onOpenOccurrenceEditor: () -> Unit,
    onSaveFromHereOnward: (EventSeries, RuleOutput, EventSeries) -> Unit = { _, _, _ -> },
    wholeSeriesOnly: Boolean = false,
): EventDetailController {
    // Any change to these keys, including occurrence or tick, discards unsaved edits and rebuilds
    // the state from the event. The start is the occurrence date combined with tick.
    val editState = remember(event.id, event.title, event.time, event.duration, event.dslRule, occurrence, tick) {
        mutableStateOf(
            EventDetailEditState(
                event.title,
                event.startOn(RuleOutput(occurrence, tick)).time,
                event.duration,
                event.dslRule,
            )
        )
    }
    val alerts = remember(event.id, event.alerts) { mutableStateOf(event.alerts) }
    val disabledDefaults = remember(event.id, event.disabledDefaultAlerts) {
        mutableStateOf(event.disabledDefaultAlerts)
    }
    // These four holders are keyed only on event.id. They survive edits to the same event's other
    // fields and reset when a different event is shown.
    val pendingEdit = remember(event.id) { mutableStateOf<EventSeries?>(null) }
    val pendingEditor = remember(event.id) { mutableStateOf(false) }
    val pendingEditConfirm = remember(event.id) { mutableStateOf(false) }
    val pendingMove = remember(event.id) { mutableStateOf<EventSeries?>(null) }

    // The controller is rebuilt whenever any input changes, callbacks included. The state holders
    // are passed in, so the values they hold carry over to the new controller.
    return remember(
        event, occurrence, tick, editState, alerts, disabledDefaults,
        pendingEdit, pendingEditor, pendingEditConfirm, pendingMove,
        onSaveToSeries, onSaveToOccurrence, onOpenSeriesEditor, onOpenOccurrenceEditor,
        onSaveFromHereOnward, wholeSeriesOnly,
    ) {
        EventDetailController(
            event,
            occurrence,
            tick,
            editState,
            alerts,
            disabledDefaults,
            pendingEdit,
            pendingEditor,
            pendingEditConfirm,
            pendingMove,
            onSaveToSeries,
            onSaveToOccurrence,
            onOpenSeriesEditor,
            onOpenOccurrenceEditor,
            onSaveFromHereOnward,
            wholeSeriesOnly,
        )
    }
}

@Composable
fun EventDetailScopePrompt(controller: EventDetailController) {
    if (!controller.awaitingScopeChoice) return
    // The time-scope dialog takes precedence over the other one. Returning here keeps both from
    // showing at once.
    if (controller.awaitingTimeScopeChoice) {
        EditScopeDialog(
            controller.event.title.ifBlank { "this event" },
            formatOccurrenceShort(controller.shownAt),
            { controller.resolveTimeEditScope(TimeEditScope.EveryEvent) },
            { controller.resolveTimeEditScope(TimeEditScope.ThisAndFuture) },
            { controller.resolveTimeEditScope(TimeEditScope.JustThisOne) },
            { controller.cancelScope() },
        )
        return
    }
    EditScopeDialog(
        controller.event.title.ifBlank { "this event" },
        formatOccurrenceShort(controller.shownAt),
        { controller.resolveScope(true) },
        { controller.resolveScope(false) },
        { controller.cancelScope() },
    )
}

@Composable
fun EventDetailEditConfirmPrompt(controller: EventDetailController) {
    if (!controller.awaitingEditConfirm) return
    ConfirmEditDialog(
        controller.event.title.ifBlank { "this event" },
        { controller.confirmEdit() },
        { controller.cancelEditConfirm() },
    )
}

@Composable
fun EventDetailMovePrompt(controller: EventDetailController, onChangeRepeat: () -> Unit) {
    if (!controller.awaitingMoveChoice) return
    MoveOneTimeDialog(
        controller.event.title.ifBlank { "this event" },
        formatOccurrenceShort(controller.shownAt),
        controller.pendingMoveStart?.let { formatClock(it) } ?: "",
        { controller.moveJustThisOne() },
        { controller.cancelMove(); onChangeRepeat() },
        { controller.cancelMove() },
    )
}

/**
 * Puts a picked start into [controller]'s edit state and gives back the event as it now stands.
 * With no anchor reported by the picker, the start floats on the occurrence in the device's zone;
 * the end keeps the duration.
 */
internal fun EventDetailEditState.onStartTimePicked(
    occurrence: LocalDate,
    picked: TimeWithDays,
    anchor: DateTimeAnchor?,
    controller: EventDetailController,
): EventSeries {
    val startAnchor = anchor ?: DateTimeAnchor.floating(occurrence, picked.time, TimeZone.currentSystemDefault().id)
    val result = TimeSync.onStartTimeChanged(picked.time, duration, occurrence, startAnchor)
    controller.editState = copy(startTime = result.startTime, startAnchor = startAnchor, endAnchor = result.endAnchor)
    return controller.currentEvent()
}

/**
 * Puts a picked end into [controller]'s edit state as a new duration and gives back the event as
 * it now stands. With no anchor reported, the end floats on its own day in the device's zone.
 */
internal fun EventDetailEditState.onEndTimePicked(
    occurrence: LocalDate,
    event: EventSeries,
    picked: TimeWithDays,
    anchor: DateTimeAnchor?,
    controller: EventDetailController,
): EventSeries {
    val result = TimeSync.onEndTimeChanged(picked, startTime, occurrence, startAnchorOf(event), anchor)
    val endAnchor = anchor ?: DateTimeAnchor.floating(
        occurrence.plus(result.endDayOffset, DateTimeUnit.DAY), picked.time, TimeZone.currentSystemDefault().id,
    )
    controller.editState = copy(duration = result.duration, endAnchor = endAnchor)
    return controller.currentEvent()
}

/** Puts a picked duration into [controller]'s edit state, keeping the start, and gives back the event. */
internal fun EventDetailEditState.onDurationPicked(
    occurrence: LocalDate,
    event: EventSeries,
    picked: Duration,
    controller: EventDetailController,
): EventSeries {
    val result = TimeSync.onDurationChanged(picked, startTime, occurrence, startAnchorOf(event))
    controller.editState = copy(duration = result.duration, endAnchor = result.endAnchor)
    return controller.currentEvent()
}
