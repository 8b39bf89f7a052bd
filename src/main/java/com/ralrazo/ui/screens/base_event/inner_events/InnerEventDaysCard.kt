/*
 * Draws a card that lists a parent event's inner events, grouped by day of the parent's span.
 * InnerEventDaysCard groups the collection through groupInnerEventsByDay and redoes that only when
 * its inputs change. It then draws a header with the total count, a day summary and a "+ Add"
 * button, followed by one DayGroup per day, with dividers between them. Each DayGroup keeps its
 * own expanded state, keyed on its date, and rotates a chevron to match. When a group is open it
 * lists InnerEventRow entries, each showing a colour rail, a clock or all-day label, and the
 * title.
 */
package com.ralrazo.ui.screens.base_event.inner_events

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_down
import obnotor.composeapp.generated.resources.nested_squares
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.alarm.template.LocalizedDateFormatter
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.asComposeColor
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.resources.painterResource

/**
 * Grouped inner events: one section per day of the parent's span, each collapsible, with the
 * day's event count beside it. Renders nothing when no day has inner events; "+ Add" calls [onAdd].
 */
@Composable
fun InnerEventDaysCard(
    innerEvents: Collection<EventInstance>,
    spanStart: LocalDate,
    spanEnd: LocalDate,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
    onInnerClick: (EventInstance) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Keyed on all three inputs, so recomposition reuses the grouped list until the events or the
    // span change.
    val days = remember(innerEvents, spanStart, spanEnd) {
        groupInnerEventsByDay(innerEvents, spanStart, spanEnd)
    }
    // Returning here, before any layout, makes the card emit nothing at all when grouping yields
    // no days.
    if (days.isEmpty()) return
    // The total is summed from the grouped days rather than read from innerEvents, so the header
    // matches what the sections show; for example, groups of 2 and 3 events give "INNER EVENTS ·
    // 5".
    val total = days.sumOf { it.events.size }
    // Used only for the subtitle, which reads like "Across 2 of 4 days" when events fall on 2 days
    // of a 4-day span.
    val spanDays = spanDayCount(spanStart, spanEnd)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(13.dp))
            .border(1.dp, colors.border, RoundedCornerShape(13.dp))
            .padding(14.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.accentBg),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(Res.drawable.nested_squares),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.accent,
                )
            }
            // The weight makes this column take the leftover width, which keeps the "+ Add" button
            // pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "INNER EVENTS · $total",
                    color = colors.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    letterSpacing = 0.8.sp,
                )
                Text(
                    text = "Across ${days.size} of $spanDays days",
                    color = colors.muted,
                    fontSize = 10.sp,
                    fontFamily = bodyFont,
                )
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(colors.accentBg)
                    .clickable(onClick = onAdd)
                    .padding(horizontal = 13.dp, vertical = 7.dp),
            ) {
                Text(
                    text = "+ Add",
                    color = colors.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                )
            }
        }
        // A divider goes above every group; only the first one gets top padding, to separate it
        // from the header row.
        days.forEachIndexed { i, day ->
            HorizontalDivider(
                modifier = Modifier.padding(top = if (i == 0) 12.dp else 0.dp),
                color = colors.divider,
            )
            // Only the first group in the grouped list starts expanded; the rest start collapsed.
            DayGroup(day, initiallyOpen = i == 0, onInnerClick = onInnerClick)
        }
    }
}

/**
 * Draws one collapsible day section: a tappable header with the date, the day's position in the
 * span and an event-count badge, then the day's events when expanded.
 */
@Composable
private fun DayGroup(
    day: InnerEventDay,
    initiallyOpen: Boolean,
    onInnerClick: (EventInstance) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Re-seed expansion when the day changes (reused slot for another date).
    val date = day.date
    // initiallyOpen is read only when the state is created for a date, so a later change to it for
    // the same date does not reset what the user toggled.
    var open by remember(date) { mutableStateOf(initiallyOpen) }
    // The caret sits at 0 degrees when open and a quarter turn back (-90) when closed, and the
    // change between the two is animated rather than snapped.
    val caretTurn by animateFloatAsState(if (open) 0f else -90f, label = "dayChevron")
    Column {
        // The whole header row toggles the section; the null indication means the tap shows no
        // ripple.
        Row(
            modifier = Modifier
                .helpTopic("page.period-days")
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { open = !open }
                .padding(vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(Res.drawable.chevron_down),
                contentDescription = if (open) "Collapse day" else "Expand day",
                modifier = Modifier.size(15.dp).rotate(caretTurn),
                tint = colors.muted,
            )
            Text(
                text = "${LocalizedDateFormatter.formatWeekdayShort(day.date)} ${day.date.day}",
                color = colors.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
            )
            // The last day of the span gets a suffix, as in "day 3 · last"; other days show just
            // "day 3".
            Text(
                text = if (day.isLastDay) "day ${day.dayNumber} · last" else "day ${day.dayNumber}",
                modifier = Modifier.weight(1f),
                color = colors.faint,
                fontSize = 11.sp,
                fontFamily = bodyFont,
            )
            // A 99.dp corner radius is larger than the badge's half-height, so the count badge
            // draws as a pill with fully rounded ends.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(colors.surfaceVariantOrBorder())
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                Text(
                    text = day.events.size.toString(),
                    color = colors.muted,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                )
            }
        }
        // When closed, the event list animates out of the layout instead of only being hidden.
        AnimatedVisibility(visible = open) {
            Column(modifier = Modifier.padding(start = 24.dp, bottom = 6.dp)) {
                // Each click lambda is remembered against both onInnerClick and its instance, so a
                // row gets the same callback object across recompositions until either of those
                // changes.
                day.events.forEach { instance ->
                    val handleClick = remember(onInnerClick, instance) { { onInnerClick(instance) } }
                    InnerEventRow(instance, handleClick)
                }
            }
        }
    }
}

/**
 * Draws one inner event as a tappable row: a colour rail, a time or "ALL DAY" label, then the
 * title.
 */
@Composable
private fun InnerEventRow(instance: EventInstance, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    // The rail colour comes from the event's colour resolved for the current theme mode, so it
    // follows light and dark themes.
    val railColour = instance.event.eventColour.colourForTheme(theme).asComposeColor()
    // The row keeps its own remembered interaction source, and the click is given no indication,
    // so tapping shows no ripple.
    val row = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = row, indication = null, onClick = onClick)
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(26.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(railColour),
        )
        // The fixed 52.dp width lines up titles across rows whether the label is a clock time or
        // the smaller bold "ALL DAY".
        Text(
            text = if (instance.allDay) "ALL DAY" else instance.time.formatClock(),
            modifier = Modifier.width(52.dp),
            color = if (instance.allDay) colors.faint else colors.muted,
            fontSize = if (instance.allDay) 9.5.sp else 12.sp,
            fontWeight = if (instance.allDay) FontWeight.Bold else FontWeight.Normal,
            fontFamily = bodyFont,
        )
        Text(
            text = instance.title,
            color = colors.text,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
        )
    }
}

/**
 * The badge background is the theme's border colour at 35% alpha.
 */
@Composable
private fun CalendarColors.surfaceVariantOrBorder() = border.copy(alpha = 0.35f)

/**
 * Formats as zero-padded 24-hour hours and minutes, dropping seconds; for example, 9:05 becomes
 * "09:05" and 14:30 becomes "14:30".
 */
private fun LocalTime.formatClock(): String =
    "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
