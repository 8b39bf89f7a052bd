package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import com.ralrazo.help.helpTopic
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localCalendarThemeMode
import com.ralrazo.models.EventInstance
import com.ralrazo.models.countsDown
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.EventDeleteConfirmation
import com.ralrazo.ui.rendering.completedReminderFade
import com.ralrazo.ui.rendering.deadlineUrgencyOf
import com.ralrazo.ui.rendering.localMinuteTick
import com.ralrazo.ui.rendering.rememberUrgencyPulse
import com.ralrazo.ui.rendering.urgencyPulse
import com.ralrazo.CalendarState

@Composable
private fun AgendaRow(instance: EventInstance, state: CalendarState) {
    val c = localCalendarColors.current
    val inter = localBodyFontFamily.current
    val theme = localCalendarThemeMode.current
    val event = instance.event
    val occurrenceDate = instance.occurrenceDate
    // The paint is rebuilt only when the event colour or theme changes, not on every minute tick.
    val paint = remember(event.eventColour, theme) {
        RowPaint.of(event.eventColour.colourForTheme(theme), theme)
    }
    val glyph = rememberRowGlyph(event, state)

    // This value changes each minute, so urgency and the due-in label are recomputed on that tick.
    val now = localMinuteTick.current
    val urgency = deadlineUrgencyOf(
        countsDown = event.kind.countsDown,
        completed = instance.isCompleted,
        occurrenceDate = occurrenceDate,
        instant = instance.time,
        now = now,
    )
    val pulse = rememberUrgencyPulse(urgency)
    val dueIn = dueInLabel(instance, urgency, now)

    // The state object is kept, not just the delegate, so AgendaRowContent can receive it and set
    // it; the dialog below appears whenever it is true.
    val confirmingDeleteState = remember { mutableStateOf(false) }
    var confirmingDelete by confirmingDeleteState
    if (confirmingDelete) {
        // Keying on instance gives fresh callbacks when the row is reused for another occurrence,
        // so a delete never targets the previous one.
        val onDeleteEvent = remember(state, occurrenceDate, instance) {
            { state.deleteEvent(occurrenceDate, instance.id) }
        }
        val onDeleteOccurrence = remember(state, instance) {
            { state.deleteOccurrence(instance.key) }
        }
        val onDeleteKeeping = remember(state, occurrenceDate, instance) {
            { state.deleteEventKeepingVariants(occurrenceDate, instance.id) }
        }
        // No keys are needed because this lambda only writes the remembered state, which lives as
        // long as the row.
        val onDismiss = remember { { confirmingDelete = false } }
        EventDeleteConfirmation(
            event = event,
            occurrenceDate = occurrenceDate,
            onDeleteEvent = onDeleteEvent,
            onDeleteOccurrence = onDeleteOccurrence,
            onDeleteKeeping = onDeleteKeeping,
            onDismiss = onDismiss,
        )
    }

    val onOpen = remember(state, event, occurrenceDate, instance) {
        { state.openEventDetailSmart(event, occurrenceDate, instance.tick) }
    }
    // Order matters: clip comes before background so the wash and the click ripple follow
    // RowShape, and padding comes last so only the content is inset, not the wash, border or click
    // area.
    OneLineRow(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RowMinHeight)
            .clip(RowShape)
            .background(paint.wash)
            .border(1.dp, paint.outline, RowShape)
            .helpTopic("list.event-card")
            .clickable(onClick = onOpen)
            .completedReminderFade(instance.isStruck)
            .urgencyPulse(pulse)
            .padding(start = 8.dp),
    ) {
        AgendaRowContent(
            glyph = glyph,
            paint = paint,
            event = event,
            occurrenceDate = occurrenceDate,
            instance = instance,
            c = c,
            inter = inter,
            urgency = urgency,
            dueIn = dueIn,
            state = state,
            theme = theme,
            confirmingDelete = confirmingDeleteState,
        )
    }
}


/**
 * Lays its children out in one row using the shared one-line measure policy.
 */
@Composable
private fun OneLineRow(modifier: Modifier, content: @Composable () -> Unit) {
    val policy = remember { AgendaEventListOneLineRowPolicy }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}
