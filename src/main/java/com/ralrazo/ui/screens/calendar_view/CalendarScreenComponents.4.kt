package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.HelpButton
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.time
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor

import kotlinx.datetime.LocalTime

/** How far the help button keeps from the heading's trailing edge. */
private val CalendarHelpEndGap = 0.dp

/**
 * Jump back to today. Shows as a filled accent pill that can be clicked ([quiet] = false), or as a
 * bordered pill that can't be clicked ([quiet] = true).
 */
@Composable
fun TodayChip(onClick: () -> Unit, quiet: Boolean = false) {
  val c = LocalCalendarColors.current
  val pillShape = RoundedCornerShape(10.dp)
  // Clip comes before the fill or border so both follow the rounded shape. Clickable comes before
  // the padding so the padding is part of the touch target.
  val pillModifier =
      Modifier.helpTopic("view.today")
          .clip(pillShape)
          .then(
              if (quiet) Modifier.border(width = 1.dp, color = c.border, shape = pillShape)
              else Modifier.background(c.accent),
          )
          .clickable(enabled = !quiet, onClick = onClick)
          .a11yLabel(if (quiet) "Showing Today" else "Go To Today", Role.Button)
          .padding(horizontal = 8.dp, vertical = 2.dp)
  Box(modifier = pillModifier, contentAlignment = Alignment.TopStart) {
    Text(
        "TODAY",
        color = if (quiet) c.muted else c.surface,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 1.sp,
    )
  }
}

fun resolveEventColor(event: EventSeries, theme: ThemeColourTransformer.Theme): Long {
  val hex = event.eventColour.colourForTheme(theme)
  return asComposeColor(hex)
}

/** Format the event's time-of-day range for display, e.g. "09:00 – 10:30". */
fun formatEventTimeRange(event: EventSeries): String =
    formatTimeRange(event.time, event.duration.toTotalMinutes())

/** Format the instance's time-of-day range for display, e.g. "09:00 – 10:30". */
fun formatEventTimeRange(instance: EventInstance): String =
    formatTimeRange(instance.time, instance.duration.toTotalMinutes())

/**
 * Shared "HH:MM – HH:MM" formatter. The hour and minute are zero-padded independently; the end
 * time wraps past midnight.
 */
fun formatTimeRange(start: LocalTime, durationMinutes: Int): String {
  // Minutes since midnight, which may run past 1440; the end text wraps the hour with % 24. E.g.
  // 23:30 plus 90 minutes gives 1500, shown as "01:00".
  val endMinutes = start.hour * 60 + start.minute + durationMinutes
  val startTxt = "${start.hour.toString().padStart(2, '0')}:${start.minute.toString().padStart(2, '0')}"
  // Hour and minute are each padded to two digits, so 9:05 shows as "09:05".
  val endTxt = "${(endMinutes / 60 % 24).toString().padStart(2, '0')}:${(endMinutes % 60).toString().padStart(2, '0')}"
  return "$startTxt – $endTxt"
}

/**
 * For series that repeat within a day, keeps only the first instance per (id, occurrence date);
 * instances of other series all pass through.
 */
private fun List<EventInstance>.oneATimesSeriesADay(): List<EventInstance> {
  val shown = mutableSetOf<Pair<Any?, Any?>>()
  // Set.add returns false for a pair already seen, so only the first instance in list order
  // survives. Series that don't repeat within a day short-circuit and never touch the set.
  return filter { e -> !e.event.repeatsWithinDay || shown.add(e.id to e.occurrenceDate) }
}

/**
 * The calendar screen's top-right help button for a heading row. [top] is its top padding;
 * [endInset] is subtracted from [CalendarHelpEndGap] to give the end padding, never below zero.
 */
@Composable
fun BoxScope.CalendarHeadingHelpButton(top: Dp, endInset: Dp = 0.dp) {
  // Compose padding rejects negative values, so an inset larger than the gap clamps to zero.
  val endGap = (CalendarHelpEndGap - endInset).coerceAtLeast(0.dp)
  HelpButton(Modifier.align(Alignment.TopEnd).padding(top = top, end = endGap))
}
