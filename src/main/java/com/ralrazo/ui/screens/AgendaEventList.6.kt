package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.repeat
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.help.annotationPart
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.models.countsDown
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.ui.adaptive.TextButton
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.EventDeleteConfirmation
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.rendering.DeadlineUrgency
import com.ralrazo.ui.rendering.LocalMinuteTick
import com.ralrazo.ui.rendering.completedReminderDecoration
import com.ralrazo.ui.rendering.completedReminderFade
import com.ralrazo.ui.rendering.deadlineUrgencyOf
import com.ralrazo.ui.rendering.rememberUrgencyPulse
import com.ralrazo.ui.rendering.urgencyPulse
import org.jetbrains.compose.resources.painterResource

private val CompactRowMinHeight = 50.dp
private val CompactTitleLineHeight = 18.sp
private val RowShape = RoundedCornerShape(0.dp)

/**
 * A compact agenda card for one event occurrence: the event's glyph and
 * title, its chips, its marks and a delete control.
 */
@Composable
fun CompactAgendaRow(instance: EventInstance, state: CalendarState, onOpen: () -> Unit) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val event = instance.event
    val date = instance.occurrenceDate
    // Paint is rebuilt only when the event colour or the theme mode changes; other recompositions
    // reuse the cached washes and strokes.
    val paint = remember(event.eventColour, theme) { RowPaint.of(event.eventColour.colourForTheme(theme), theme) }
    val glyph = rememberRowGlyph(event, state)
    val now = LocalMinuteTick.current
    // Reading the minute tick recomposes the row each minute, so urgency and the due-in label move
    // from upcoming to overdue without any other state change.
    val urgency = deadlineUrgencyOf(event.kind.countsDown, instance.isCompleted, instance.occurrenceDate, instance.time, now)
    val pulse = rememberUrgencyPulse(urgency)
    val dueIn = dueInLabel(instance, urgency, now)
    // The "no tag" placeholder is left out of the tag chips.
    val tags = event.tags.filter { it.id != "no_tag" }
    // Help annotations are keyed to this exact occurrence.
    val key = instance.key
    // The card annotation gets the list of parts this row actually shows, so help never points at
    // a chip or label that is absent here.
    val shows = cardParts(instance, tags.isNotEmpty(), urgency, dueIn != null)
    // Deleting from the row always asks for confirmation first.
    var confirmingDelete by remember { mutableStateOf(false) }
    // Each dialog choice calls its own CalendarState delete, for the whole event, this occurrence
    // only, or the event keeping its variants. The last callback clears the flag, which closes the
    // dialog.
    if (confirmingDelete) {
        EventDeleteConfirmation(
            event,
            date,
            { state.deleteEvent(date, instance.id) },
            { state.deleteOccurrence(instance.key) },
            { state.deleteEventKeepingVariants(date, instance.id) },
            { confirmingDelete = false },
        )
    }
    // Clip comes before background and clickable so the wash and the press ripple stay inside
    // RowShape. Padding comes last so the click area and wash cover the padded edge too. There is
    // no end padding because the delete box closes the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = CompactRowMinHeight)
            // Help annotation for the card as a whole.
            .helpTopic("list.event-card")
            .annotationPart("card", key, shows)
            .clip(RowShape)
            .background(paint.wash)
            .border(1.dp, paint.outline, RowShape)
            .clickable(onClick = onOpen)
            .completedReminderFade(instance.isStruck)
            .urgencyPulse(pulse)
            .padding(start = 8.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(glyph.icon),
            contentDescription = glyph.label,
            modifier = Modifier.size(18.dp).annotationPart("kind", key),
            tint = paint.stroke,
        )
        Column(
            modifier = Modifier.weight(1f).padding(start = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The title takes the spare width and stays on one ellipsized line, so a long
                // title never pushes the overdue chip or the marks off the row.
                Text(
                    text = composedEventName(event.title, event.qualifier, colors.text, searchedWordsIn(event.title)),
                    modifier = Modifier.weight(1f).annotationPart("title", key),
                    color = colors.text,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    textDecoration = completedReminderDecoration(instance.isStruck),
                    lineHeight = CompactTitleLineHeight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (urgency == DeadlineUrgency.Overdue) OverdueChip()
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                titleChipsContent(event, date, instance, dueIn, key, colors, inter)
            }
            // The second chip row is built only when it has a tag or a copy conflict to show;
            // otherwise its top padding would add empty height.
            val needsChoice = state.copyConflicts.containsKey(event.id)
            if (tags.isNotEmpty() || needsChoice) {
                FlowRow(
                    modifier = Modifier.padding(top = 1.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    choiceChipsContent(needsChoice, tags, theme, key)
                }
            }
        }
        Row(
            modifier = Modifier.padding(start = 8.dp).annotationPart("marks", key),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A single alert shows a bare icon. Two or more also show the count. Inner events
            // always show their count.
            if (event.repeatsMoreThanOnce) Mark(Res.drawable.repeat, null, "Repeats")
            // The alert count is shown only when there is more than one.
            if (event.alerts.isNotEmpty()) Mark(
                Res.drawable.alarm,
                if (event.alerts.size > 1) event.alerts.size else null, "Alerts",
            )
            if (event.innerEvents.isNotEmpty()) Mark(
                Res.drawable.nested_squares, event.innerEvents.size, "Inner events",
            )
        }
        // The 32dp box is kept even without a button, so the marks line up across rows with and
        // without an owner. The delete annotation is added only when the button exists.
        Box(
            modifier = Modifier.size(32.dp)
                .then(if (instance.owner == null) Modifier.annotationPart("delete", key) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // Only rows without an owner offer a delete button.
            if (instance.owner == null) {
                TextButton(
                    onClick = { confirmingDelete = true },
                    modifier = Modifier.helpTopic("list.delete"),
                    contentPadding = PaddingValues(2.dp),
                ) {
                    textButtonContent(colors, inter)
                }
            }
        }
    }
}
