package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.repeat
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.ui.adaptive.TextButton
import com.ralrazo.ui.calendar.LocalClockZone
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.rendering.DeadlineUrgency
import com.ralrazo.ui.rendering.completedReminderDecoration
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.painterResource

/**
 * Every child is tagged with a RowSlot layoutId for the parent layout to place. Several children
 * can share RowSlot.Chip (overdue, due-in, choose, one per tag), so that layout must accept any
 * number of chips, including none.
 */
@Composable
private fun agendaRowContent(
    glyph: RowGlyph,
    paint: RowPaint,
    event: EventSeries,
    date: LocalDate,
    instance: EventInstance,
    colors: CalendarColors,
    inter: FontFamily,
    urgency: DeadlineUrgency?,
    dueIn: DueIn?,
    state: CalendarState,
    theme: ThemeColourTransformer.Theme,
    confirmingDelete: MutableState<Boolean>,
) {
    Icon(
        painterResource(glyph.icon),
        contentDescription = glyph.label,
        modifier = Modifier.size(18.dp).layoutId(RowSlot.Glyph),
        tint = paint.stroke,
    )
    val clockZone = LocalClockZone.current
    Text(
        whenLabel(event, date, clockZone, instance.time),
        modifier = Modifier.layoutId(RowSlot.Time),
        color = colors.muted,
        fontSize = 13.sp,
        fontFamily = inter,
        maxLines = 1,
    )
    Text(
        text = composedEventName(
            event.title, event.qualifier, colors.text, searchedWordsIn(event.title),
        ),
        modifier = Modifier.layoutId(RowSlot.Title),
        color = colors.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = inter,
        textDecoration = completedReminderDecoration(instance.isStruck),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    if (urgency == DeadlineUrgency.Overdue) OverdueChip(Modifier.layoutId(RowSlot.Chip))
    if (dueIn != null) Text(
        "Due in ${dueIn.short}",
        modifier = Modifier.layoutId(RowSlot.Chip)
            .semantics { contentDescription = "Due in ${dueIn.short}" },
        color = colors.text,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = inter,
        maxLines = 1,
    )
    // Events in copyConflicts get a chip to pick between the conflicting copies.
    if (event.id in state.copyConflicts) ChooseChip(helpTopic(Modifier.layoutId(RowSlot.Chip), "list.choose"))
    // The "no_tag" placeholder never gets a chip, so an event tagged only with it shows no tag
    // chips.
    event.tags.filter { it.id != "no_tag" }.forEach {
        TagChip(it.name, it.colourForTheme(theme), Modifier.layoutId(RowSlot.Chip))
    }
    // A blank location is treated like a missing one, so no empty pin row is drawn.
    val place = event.location?.displayText?.takeIf { it.isNotBlank() }
    if (place != null) {
        Row(
            modifier = Modifier.layoutId(RowSlot.Place),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No description on the pin because the place text beside it already says what it
            // marks.
            Icon(
                painterResource(Res.drawable.map_pin),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.faint,
            )
            Text(
                place,
                color = colors.muted,
                fontSize = 12.5.sp,
                fontFamily = inter,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The Marks row is emitted even when it has no marks, so the Marks slot is always present.
    Row(
        modifier = Modifier.layoutId(RowSlot.Marks),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (event.repeatsMoreThanOnce) {
            // A null count makes the mark show no number.
            Mark(Res.drawable.repeat, null, "Repeats")
        }
        if (!event.alerts.isEmpty()) {
            Mark(
                Res.drawable.alarm,
                // A single alert shows the mark alone; the count appears from two on.
                event.alerts.size.takeIf { it > 1 },
                "Alerts",
            )
        }
        if (event.innerEvents.isNotEmpty()) {
            // Unlike alerts, the inner-event count is shown even when it is 1.
            Mark(Res.drawable.nested_squares, event.innerEvents.size, "Inner events")
        }
    }
    // Only owner-less events can be deleted from the list.
    val delete = instance.owner == null
    // The Box keeps the trailing slot 40 dp wide whether or not the row can delete.
    Box(
        modifier = Modifier.size(40.dp).layoutId(RowSlot.Trailing),
        contentAlignment = Alignment.Center,
    ) {
        // A tap only raises the confirm flag; nothing is deleted here.
        if (delete) TextButton(
            onClick = { confirmingDelete.value = true },
            modifier = helpTopic(Modifier, "list.delete"),
            contentPadding = PaddingValues(4.dp),
        ) {
            Text(
                "✕", color = colors.muted,
                fontSize = 16.sp, fontFamily = inter, maxLines = 1,
            )
        }
    }
}
