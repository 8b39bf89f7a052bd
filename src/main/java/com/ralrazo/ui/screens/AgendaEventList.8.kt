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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.ui.adaptive.TextButton
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.EventDeleteConfirmation
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.rendering.LocalMinuteTick
import com.example.cal.RuleOutput
import org.jetbrains.compose.resources.painterResource

// This part of the file holds the card that shows one day's timed agenda entry: its title,
// its time line, the toggle for the times and the delete actions. The members below are
// declared in other parts of the file and are used here:
//   CompactRowMinHeight, CompactTitleLineHeight, CompactMetaLineHeight, RowShape
//   private fun deleteButtonLabel(colors: CalendarColors, inter: FontFamily, scope: RowScope)
//   private fun timesFlowItems(item: DayAgendaItem.Times, anyLeft: Boolean, next: EventInstance, now: LocalDateTime, onOpen: (EventInstance) -> Unit, scope: FlowRowScope)
//   private fun TimesCountChip(item: DayAgendaItem.Times, color: Color)
//   private fun rememberRowGlyph(event: EventSeries, state: CalendarState): RowGlyph
//   private fun timesLine(dslRule: String, item: DayAgendaItem.Times, next: EventInstance, anyLeft: Boolean, color: Color): AnnotatedString
@Composable
private fun TimesAgendaRow(
    item: DayAgendaItem.Times,
    state: CalendarState,
    onOpen: (EventInstance) -> Unit,
) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val themeMode = LocalCalendarThemeMode.current
    val event = item.first.event
    val occurrenceDate = item.first.occurrenceDate
    // Keyed on colour and theme mode, so the row paint is rebuilt only when one of them changes.
    val paint = remember(event.eventColour, themeMode) {
        RowPaint.of(event.eventColour.colourForTheme(themeMode), themeMode)
    }
    val glyph = rememberRowGlyph(event, state)
    val minuteTick = LocalMinuteTick.current
    // The row tap and the time line both use this pointer, so the tap opens the same instance the
    // text names.
    val pointer = next(item, minuteTick)
    // This is true only on the tick's own date and only while at least one instance has not
    // passed, so rows for other days never show as active.
    val partActive = occurrenceDate == minuteTick.date &&
        item.instances.any { !it.isPast(minuteTick) }
    // Keyed on event id and occurrence date, so a row reused for another occurrence starts
    // collapsed. Plain remember does not keep this across configuration changes.
    val expandKey = remember(event.id, occurrenceDate) { mutableStateOf(false) }
    val expanded = expandKey
    var isExpanded by expanded
    // Inline delete confirmation
    val showDeleteConfirm = remember { mutableStateOf(false) }
    if (showDeleteConfirm.value) {
        // There are three delete paths: the whole series, this occurrence alone keyed by event id
        // and occurrence date, or the series while keeping its variants.
        EventDeleteConfirmation(
            series = event,
            anchorDate = occurrenceDate,
            onDeleteFull = { state.deleteEvent(occurrenceDate, event.id) },
            onDeleteOnlyThis = {
                state.deleteOccurrence(
                    OccurrenceKey(event.id, RuleOutput(occurrenceDate)),
                )
            },
            onDeleteKeepingVariants = { state.deleteEventKeepingVariants(occurrenceDate, event.id) },
            onCancel = { showDeleteConfirm.value = false },
        )
    }
    // The clip comes before the background so the wash follows RowShape, and the border uses the
    // same shape so both edges line up.
    Column(
        Modifier
            .fillMaxWidth()
            .helpTopic("list.event-card")
            .clip(RowShape)
            .background(paint.wash)
            .border(1.dp, paint.outline, RowShape),
    ) {
    // The end padding is zero because the two 32dp slots at the end already add their own spacing.
    // Clickable comes before padding, so the padded area also responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = CompactRowMinHeight)
            .clickable { onOpen(pointer) }
            .padding(start = 8.dp, top = 6.dp, end = 0.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painterResource(glyph.icon),
            contentDescription = glyph.label,
            modifier = Modifier.size(18.dp),
            tint = paint.stroke,
        )
        // Weight 1 gives this column only the width that is left, so the icon and both 32dp slots
        // keep their size.
        Column(
            Modifier
                .weight(1f)
                .padding(start = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Weight 1 lets the title shrink and ellipsize while the count chip keeps its full
                // width.
                Text(
                    composedEventName(event.title, event.qualifier, c.text),
                    Modifier.weight(1f),
                    color = c.text,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                    lineHeight = CompactTitleLineHeight,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                TimesCountChip(item, paint.stroke)
            }
            // The next instance, recomputed with the minute tick.
            Text(
                timesLine(event.dslRule, item, pointer, partActive, c.text),
                color = c.muted,
                fontSize = 12.sp,
                fontFamily = body,
                lineHeight = CompactMetaLineHeight,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Box(
            Modifier
                .size(32.dp)
                .helpTopic("list.times")
                .clip(RoundedCornerShape(8.dp))
                .clickable { isExpanded = !isExpanded },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = if (isExpanded) "Hide the times" else "Show the times",
                modifier = Modifier.size(20.dp),
                tint = c.muted,
            )
        }
        // Delete button in a fixed-size slot; left out when the occurrence has an owner.
        Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            if (item.first.owner == null) {
                TextButton(
                    onClick = { showDeleteConfirm.value = true },
                    modifier = Modifier.helpTopic("list.delete"),
                    contentPadding = PaddingValues(2.dp),
                ) {
                    deleteButtonLabel(c, body, this)
                }
            }
        }
    }

    // A start inset of 36dp is the 8dp row padding, plus the 18dp icon, plus the 10dp column
    // padding. This lines the chips up with the title.
    if (isExpanded) {
        FlowRow(
            Modifier
                .fillMaxWidth()
                .padding(start = 36.dp, top = 4.dp, end = 10.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // partActive is passed as anyLeft, so the chips use the same active rule as the time
            // line.
            timesFlowItems(item, partActive, pointer, minuteTick, onOpen, this)
        }
    }
    }
}
