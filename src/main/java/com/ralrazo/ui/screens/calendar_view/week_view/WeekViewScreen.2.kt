package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Dp

import com.ralrazo.CalendarState
import com.ralrazo.localCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.models.CalendarView
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.calendar.instancesCovering
import com.ralrazo.ui.calendar.withDrag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.visibility.isVisibleIn
import com.ralrazo.ui.visibility.matchesTagFilter

import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Builds one layout per date, pairing dates[i] with clock.rows[i], so clock.rows must have at
 * least as many rows as dates. Events are filtered first and withDrag is applied last, to the
 * remaining list for that date. A row gets seamAbove only when its seamAt is set.
 */
internal fun weekDayLayouts(
    state: CalendarState,
    dates: List<LocalDate>,
    clock: WeekClock,
    innerEventIds: Set<String>,
    hourWidth: Dp,
    resize: EventResize?,
): List<DayLayout> =
    dates.mapIndexed { i, date ->
        computeDayLayout(
            events = state.events
                .instancesCovering(date)
                .filterNot { it.id in innerEventIds }
                .filter { e -> e.isVisibleIn(CalendarView.WEEK, state.tagFilter) }
                .filter { e ->
                    e.matchesTagFilter(state.tagFilter)
                }.withDrag(resize, date),
            date = date,
            dp = hourWidth,
            timeline = clock.rows[i].timeline,
            axisHours = clock.axisHours,
            seamAbove = clock.rows[i].seamAt != null
        )
    }

/** Position of the current time on the week axis, in hours; rows flagged nowByElapsed count the
 *  time elapsed since the start of the day instead of the wall-clock time. */
internal fun nowAxisHour(dates: List<LocalDate>, clock: WeekClock, zone: TimeZone): Float {
    val now = Clock.System.now()
    val ldt = now.toLocalDateTime(zone)
    // indexOf returns -1 when today is not among the shown dates; that case falls back to plain
    // wall-clock minutes.
    val i = dates.indexOf(ldt.date)
    val row = if (i >= 0) clock.rows[i] else null
    val min = when {
        row == null -> ldt.hour * 60 + ldt.minute
        // Elapsed time differs from wall time on days with a clock change, e.g. at 03:00 after a
        // one-hour spring-forward, elapsed is 120 minutes, not 180.
        row.nowByElapsed -> (now - ldt.date.atStartOfDayIn(zone)).inWholeMinutes.toInt()
        else -> row.timeline.startOf(ldt.hour * 60 + ldt.minute)
    }
    // For example, 870 minutes (14:30) gives 14.5.
    return min / 60f
}

// ═════════════════════════════════════ Preview ═══════════════════════════════════════════════════

@Preview(name = "Week · Small 411x603", widthDp = 411, heightDp = 603, showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun WeekViewFitSmall_Preview() {
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addWeekFitPreviewEvents(today) }

    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        weekViewFitSmallPreviewContent(state = state)
    }
}

/** Monday to Friday each get a work day; Sunday carries a long personal event with three
 *  one-hour work events inside it. */
private fun CalendarState.addWeekFitPreviewEvents(today: LocalDate) {

    val light = ThemeColourTransformer.Theme.LIGHT
    val workTag = addTag("Work", Colour(180, 83, 9), light)
    val personalTag = addTag("Personal", Colour(34, 197, 94), light)
    // DayOfWeek ordinal is 0 for Monday, so on a Sunday (ordinal 6) this steps back six days; the
    // preview week always starts on Monday.
    val monday = today.minus(DatePeriod(days = today.dayOfWeek.ordinal))
    val sunday = monday.plus(DatePeriod(days = 6))

    // i runs 0..4, so Monday to Friday each get 09:00–17:00.
    repeat(5) { i ->
        addEvent(
            id = "preview-fit-work-$i",
            title = "Work",
            startTime = LocalTime(9, 0),
            tags = listOf(workTag),
            startDate = monday.plus(DatePeriod(days = i)),
            duration = "8h0m",
            colour = ColourLightDark(workTag.lightModeColour, workTag.darkModeColour),
        )
    }
    // Runs 09:00–18:00, so it fully covers the 13:00–16:00 events added below.
    addEvent(
        id = "preview-fit-sunday-long",
        title = "Family Day Out",
        startTime = LocalTime(9, 0),
        tags = listOf(personalTag),
        startDate = sunday,
        duration = "9h0m",
        colour = ColourLightDark(personalTag.lightModeColour, personalTag.darkModeColour),
    )

    /** Three consecutive one-hour events inside the long Sunday event. */
    listOf(
        Triple("preview-fit-sunday-before", "Drive Over", 13),
        Triple("preview-fit-sunday-hour", "Call Gran", 14),
        Triple("preview-fit-sunday-after", "Drive Back", 15),
    ).forEach { (id, title, hour) ->
        addEvent(
            id = id,
            title = title,
            startTime = LocalTime(hour, 0),
            tags = listOf(workTag),
            startDate = sunday,
            duration = "1h0m",
            colour = ColourLightDark(workTag.lightModeColour, workTag.darkModeColour),
        )
    }
    // Called once after every addEvent, still inside apply, so it finishes before the preview
    // content gets the state.
    refreshEventsBlocking()
}

/** Timed-only week on the light sand colours. */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekViewTimedOnly_Preview() {
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addTimedOnlyPreviewEvents(today) }

    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        weekViewTimedOnlyPreviewContent(state = state)
    }
}

/** All-day-only week on the light sand colours. */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekViewAllDayOnly_Preview() {
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addAllDayOnlyPreviewEvents(today) }

    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        weekViewAllDayOnlyPreviewContent(state = state)
    }
}
