/*
 * Renders the date picker's agenda as a lazy list with one item per index of AgendaDays.
 * DatePickerAgenda turns each index into a date and reads that date's events and loaded flag from
 * the cache while composing. It then builds an AgendaDayRow, which lists the events through
 * AgendaEventLine. Selection is not held here: rows report taps through onPick, and the caller
 * passes the new picked date back in. The caller also owns listState, so scroll position survives
 * recomposition and can be driven from outside.
 */
package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.screens.calendar_view.resolveEventColor

import kotlinx.datetime.LocalDate

/**
 * Looked up by DayOfWeek.ordinal, and kotlinx.datetime orders that enum Monday first, so this list
 * must stay in Monday-to-Sunday order. For example, Wednesday has ordinal 2 and maps to "WED".
 */
private val WeekdayShort = listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")

/**
 * Scrolling agenda over [days]: each row shows the day numeral and weekday
 * beside that day's events. The first day of each month gets a month band;
 * today is underlined in the accent colour.
 *
 * Events are read from [cache] only. Loaded-but-empty days show "Free",
 * unloaded days an empty placeholder. Tapping a day calls [onPick].
 */
@Composable
fun DatePickerAgenda(
    days: AgendaDays,
    listState: LazyListState,
    picked: LocalDate,
    today: LocalDate,
    accent: Color,
    cache: PickerEventCache,
    onPick: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier, state = listState) {
        // Keys are list positions, not dates, so the same key always means whatever date dateAt
        // returns for that index.
        items(days.count, key = { it }) { index ->
            val date = days.dateAt(index)
            Column {
                // The band is emitted inside the same item as the first day, not as a separate
                // item. That keeps list indices equal to day indices, which scrolling by index
                // through listState depends on.
                if (date.day == 1) MonthBand(date)
                // Picked and today are compared with ==, so each flag holds for at most one row. A
                // day can be both picked and today.
                AgendaDayRow(
                    date = date,
                    events = cache.on(date),
                    loaded = cache.isLoaded(date),
                    isPicked = date == picked,
                    isToday = date == today,
                    accent = accent,
                    onClick = { onPick(date) },
                )
            }
        }
    }
}

/** Upper-cased month title band + hairline at the top of every month's first day. */
@Composable
private fun MonthBand(firstOfMonth: LocalDate) {
    // The band uses the theme accent from colors, not the accent passed to the agenda. So the
    // month title keeps the theme colour even when the picker uses a different highlight.
    val colors = LocalCalendarColors.current
    val family = LocalBodyFontFamily.current
    Column {
        Text(
            text = monthOf(firstOfMonth).title().uppercase(),
            modifier = Modifier.padding(start = 6.dp, top = 14.dp, bottom = 6.dp),
            color = colors.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = family,
            letterSpacing = 1.4.sp,
        )
        HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
    }
}

/** One day row: big numeral + weekday caption (today underlined) beside its
 *  events, or "Free" when loaded and empty; a hairline below. */
@Composable
private fun AgendaDayRow(
    date: LocalDate,
    events: List<EventInstance>,
    loaded: Boolean,
    isPicked: Boolean,
    isToday: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column {
        // Indication is null below, so tapping shows no ripple. The tinted background of the
        // picked row is the only visual feedback for a tap.
        val source = remember { MutableInteractionSource() }
        // Modifier order matters here. Clip comes before background so the picked tint follows the
        // rounded corners. Padding comes after clickable so the whole padded area is the tap
        // target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (isPicked) accent.copy(alpha = 0.14f) else Color.Transparent)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClickLabel = "Pick This Day",
                    onClick = onClick,
                )
                .padding(horizontal = 6.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.width(42.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Picked takes precedence over today for the numeral colour. A day that is both
                // uses the passed accent but still keeps the underline.
                Text(
                    text = date.day.toString(),
                    color = when {
                        isPicked -> accent
                        isToday -> colors.accent
                        else -> colors.text
                    },
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    textDecoration = if (isToday) TextDecoration.Underline else null,
                )
                Text(
                    text = WeekdayShort[date.dayOfWeek.ordinal],
                    color = colors.muted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    letterSpacing = 0.8.sp,
                )
            }
            Column(
                modifier = Modifier.weight(1f).padding(top = 2.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Events are checked before the loaded flag, so cached events show even if the day
                // is not marked loaded. "Free" appears only when the day is loaded and has no
                // events.
                when {
                    events.isNotEmpty() -> events.forEach { AgendaEventLine(it) }
                    // An unloaded day gets blank text at the same size as "Free" rather than no
                    // content, so the column is not left empty.
                    !loaded -> Text(text = "", fontSize = 12.sp)
                    else -> Text(
                        text = "Free",
                        color = colors.faint,
                        fontSize = 12.sp,
                        fontFamily = bodyFont,
                    )
                }
            }
        }
        // Every row draws its own divider, including the last one in the list.
        HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
    }
}

/** Colour dot, one-line ellipsized title, then the clock time (or "All day") right-aligned in the muted colour. */
@Composable
private fun AgendaEventLine(event: EventInstance) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    // The colour is remembered per event colour and theme mode. It is recomputed only when one of
    // those two values changes.
    val dot = remember(event.event.eventColour, theme) { resolveEventColor(event.event, theme) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(dot, CircleShape))
        // Only the title takes the remaining width through weight(1f), so the time text keeps its
        // natural width. A long title is ellipsized to one line instead of pushing the time off
        // the row.
        Text(
            text = event.title,
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = 13.sp,
            fontFamily = bodyFont,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // All-day events never format their time and show a fixed label instead.
        Text(
            text = if (event.allDay) "All day" else formatClock(event.time),
            color = colors.muted,
            fontSize = 11.5.sp,
            fontFamily = bodyFont,
            textAlign = TextAlign.End,
        )
    }
}
