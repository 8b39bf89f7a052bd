package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralrazo.models.EventSeries
import com.ralrazo.models.startOn
import com.ralrazo.models.time
import com.ralrazo.ui.components.ConfirmEditDialog
import com.ralrazo.ui.components.EditScopeDialog
import com.ralrazo.ui.components.MoveOneTimeDialog
import com.ralrazo.ui.new_event.formatClock
import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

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
                event.startOn(RuleOutput(occurrence, tick)),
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
    val pendingMove = remember(event.id) { mutableStateOf<RuleOutput?>(null) }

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
