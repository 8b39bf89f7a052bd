/*
 * Renders the calendar's month view. CalendarGrid collects the month's visible event instances and
 * per-day repeat counts from CalendarState, then passes them with theme, font and text-measuring
 * tools to calendarGridBody inside a BoxWithConstraints. The layout helpers buildMonthFit and
 * fitsInRoom split those events into per-week lane assignments and row heights at a given text
 * scale, and test the tallest row against the height available. calendarGridContent then draws the
 * weekday header, one DayCell per date and one EventOverlay per week. Smaller pieces sit
 * alongside: the hint bar, navigation arrows, Today chip, heading help button and time-range
 * formatting.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.CalendarState
import com.ralrazo.models.CalendarView
import com.ralrazo.models.EventInstance
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.intersects
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.units.Month
import com.ralrazo.ui.layout.isLargeTextScale
import com.ralrazo.DAY_HEADERS_SHORT
import com.ralrazo.DAY_HEADERS
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.calendar.WeekRowLayout
import com.ralrazo.ui.calendar.EventOverlay
import com.ralrazo.ui.a11y.a11yActions
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import com.ralrazo.ui.calendar.computeTagFilterColours
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.visibility.isVisibleIn
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.countsDown
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.layout.clampedDensity
import com.ralrazo.ui.rendering.DeadlineUrgency
import com.ralrazo.ui.rendering.LocalMinuteTick
import com.ralrazo.ui.rendering.deadlineUrgencyOf
import com.ralrazo.ui.rendering.overdueDayWash
import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import com.ralrazo.CalendarColors
import com.ralrazo.ui.a11y.a11yLabel
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import com.ralrazo.help.HelpButton
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import kotlinx.datetime.LocalTime
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.calendar.EventSegment
import com.ralrazo.ui.calendar.PillTitlePass
import com.ralrazo.ui.calendar.assignLanes
import com.ralrazo.ui.calendar.fitWeekRow
import com.ralrazo.ui.calendar.pillTitlePass
import com.ralrazo.ui.calendar.toSegments
import androidx.compose.ui.graphics.drawscope.DrawScope

// The CalendarGrid composable lays out the weeks of a month and the events placed in them.
@Composable
fun CalendarGrid(
    state: CalendarState,
    month: Month,
    onDayClick: (LocalDate) -> Unit,
    onEventClick: (EventInstance) -> Unit,
    filterState: TagFilterState = TagFilterState.None,
    gridHeight: Dp? = null,
    heightWhenTight: Dp? = gridHeight,
    onNextMonth: (() -> Unit)? = remember(state) {
        { state.nextMonth() }
    },
    onPreviousMonth: (() -> Unit)? = remember(state) {
        { state.prevMonth() }
    },
) {
    val colors = LocalCalendarColors.current
    val interFontFamily = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    // The measurer is remembered, so the same instance survives recompositions. It is handed on to
    // the grid body for measuring text.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Keyed on month only, so the list of weeks (each a list of dates) is rebuilt when the month
    // changes and reused otherwise.
    val weekDates = remember(month) { state.buildWeekDates(month) }
    val visibleMonthStart = month.firstDay()
    val visibleMonthEnd = month.lastDay()

    // eventsRevision is part of the key, so a new revision recomputes the list even when the
    // events map is the same object. A change of filter or month bounds also recomputes it.
    val visibleMonthEvents = remember(
        state.events,
        state.eventsRevision,
        visibleMonthStart,
        visibleMonthEnd,
        filterState,
    ) {
        // Instances from every date are pooled, then kept only if they overlap the month range and
        // are visible in month view under the filter. Inner events of date spans pass the same two
        // tests. distinctBy on key drops an inner event that is also listed at top level. The
        // result then goes through oneATimesSeriesADay, which keeps one instance per repeating
        // series per day.
        val topLevel = state.events.values.flatten()
            .filter { it.intersects(visibleMonthStart, visibleMonthEnd) }
            .filter { it.isVisibleIn(CalendarView.MONTH, filterState) }
        // Date-span events also contribute the events nested inside them.
        val spanInnerEvents = topLevel
            .filter { it.event.kind.isDateSpan }
            .flatMap { it.innerEvents }
            .filter { it.intersects(visibleMonthStart, visibleMonthEnd) }
            .filter { it.isVisibleIn(CalendarView.MONTH, filterState) }
        (topLevel + spanInnerEvents)
            .distinctBy { it.key }
            .oneATimesSeriesADay()
    }

    // How often each series repeating within a day occurs on each date.
    val timesThatDay = remember(
        state.events,
        state.eventsRevision,
        visibleMonthStart,
        visibleMonthEnd,
        filterState,
    ) {
        // Counts instances keyed by (id, occurrenceDate) for series that repeat within a day. For
        // example, three instances of one series on the 5th give a count of 3 for that pair. Only
        // top-level instances are counted here, not the inner events of date spans.
        state.events.values.flatten()
            .filter { it.event.repeatsWithinDay && it.intersects(visibleMonthStart, visibleMonthEnd) }
            .filter { it.isVisibleIn(CalendarView.MONTH, filterState) }
            .groupingBy { it.id to it.occurrenceDate }
            .eachCount()
    }

    // Recomputed only when the visible events, the filter or the theme mode changes.
    val tagFilterColours = remember(visibleMonthEvents, filterState, theme) {
        computeTagFilterColours(visibleMonthEvents, filterState, theme)
    }

    // The 8 dp horizontal padding is applied before the box measures its content, so the body
    // works with the width that remains after padding.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
    ) {
        // Arguments are passed by position, so their order must match the body's parameter list
        // exactly. heightWhenTight defaults to gridHeight when the caller gives none.
        calendarGridBody(
            density,
            weekDates,
            gridHeight,
            interFontFamily,
            visibleMonthEvents,
            timesThatDay,
            visibleMonthStart,
            visibleMonthEnd,
            heightWhenTight,
            textMeasurer,
            onNextMonth,
            onPreviousMonth,
            colors,
            onEventClick,
            filterState,
            tagFilterColours,
            month,
            state,
            onDayClick,
        )
    }
}

/**
 * Draws one grid slot. dayNumber is null for a date outside the shown month. Such a slot gets no
 * background, click, help anchor, spoken row or badge.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    dayNumber: Int?,
    state: CalendarState,
    eventCount: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val density = LocalDensity.current
    // Computed once from the ambient density and supplied to the badge text further down.
    val clamped = clampedDensity(density)
    val isToday = date == state.today
    // selectedDay is only a day number, so the date must also fall in state's currentMonth. With
    // selectedDay 20 and currentMonth March, 20 March is selected but 20 April is not.
    val isSelected = dayNumber != null && dayNumber == state.selectedDay &&
            date.year == state.currentMonth.year && date.monthNumber == state.currentMonth.month
    // Reading the minute tick here makes this cell recompose whenever the tick changes, so the
    // overdue wash updates as time passes.
    val now = LocalMinuteTick.current
    // Looks only at instances stored under this exact date in state.events; a date with no entry
    // counts as not overdue. An instance is overdue when deadlineUrgencyOf reports Overdue for its
    // kind, completion state, occurrence and time against now.
    val hasOverdue = dayNumber != null && (state.events[date] ?: emptyList()).any { inst ->
        val kind = inst.event.kind
        deadlineUrgencyOf(
            countsDown = kind.countsDown,
            isCompleted = inst.isCompleted,
            occurrence = inst.occurrenceDate,
            time = inst.time,
            now = now,
        ) == DeadlineUrgency.Overdue
    }

    Column(
        modifier = modifier
            // Only real dates carry the help anchor; empty grid slots get none.
            .then(if (dayNumber == null) Modifier else Modifier.helpTopic("month.day"))
            .background(
                when {
                // when takes the first branch that matches, so a selected day shows the selection
                // colour even if it is also overdue.
                isSelected -> colors.accentBg
                hasOverdue -> overdueDayWash(colors.danger)
                else -> Color.Transparent
            })
            .clickable(onClick = onClick, enabled = dayNumber != null)
            // Spoken line for the screen reader: weekday + number [+ today] [+ events]
            // [+ overdue] [+ selected]. Empty slots get no spoken row.
            .then(
                if (dayNumber == null) Modifier
                else Modifier.a11yRow(
                    SpokenLabels.dayCell(date, state.today, eventCount, isSelected, hasOverdue),
                    selected = isSelected,
                )
            )
            .padding(2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (dayNumber != null) {
            // Size the cell's text against the clamped density so large font scales
            // can't overflow the grid.
            CompositionLocalProvider(LocalDensity provides clamped) {
                // Day number badge
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // Today gets a solid accent fill and a selected day an 80% one.
                                // Today wins when a date is both.
                                isToday -> colors.accent
                                isSelected -> colors.accent.copy(alpha = 0.8f)
                                else -> Color.Transparent
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Text is bold and uses onAccent whenever the badge is filled (today or
                    // selected). Otherwise it is normal weight in the plain text colour.
                    Text(
                        text = dayNumber.toString(),
                        fontSize = 10.sp,
                        fontWeight = if (isToday || isSelected) FontWeight.Bold else FontWeight.Normal,
                        color = when {
                            isToday -> colors.onAccent
                            isSelected -> colors.onAccent
                            else -> colors.text
                        },
                        fontFamily = inter,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// =================== PREVIEWS ===================

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun DayCell_Normal_Preview() {
    // Draws the look of cells by hand with fixed LightSandColors rather than calling DayCell, so
    // no CalendarState logic runs.
    val state = CalendarState()
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Row(Modifier.padding(8.dp)) {
            // Both columns take weight 1f, so the row is split evenly: a plain day in muted text
            // beside a selected day on accentBg.
            Column(Modifier.weight(1f).height(80.dp).background(Color.Transparent).padding(4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(24.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
                    Text("10", fontSize = 10.sp, color = LightSandColors.muted)
                }
            }
            Column(Modifier.weight(1f).height(80.dp).background(LightSandColors.accentBg).padding(4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(24.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
                    Text("11", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = LightSandColors.onAccent)
                }
            }
        }
    }
}

/**
 * Hand-drawn today badge: solid accent circle with bold onAccent text.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun DayCell_Today_Preview() {
    // Built here; the hand-drawn cell below does not read it.
    val state = CalendarState()
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Column(Modifier.size(100.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(24.dp).clip(CircleShape).background(LightSandColors.accent), contentAlignment = Alignment.Center) {
                Text("12", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = LightSandColors.onAccent)
            }
        }
    }
}

/**
 * Hand-drawn selected badge: accent at 80% alpha with bold onAccent text.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun DayCell_Selected_Preview() {
    // Setting selectedDay to 20 mirrors the number drawn below. The drawing does not read this
    // state.
    val state = CalendarState().also { it.selectedDay = 20 }
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Column(Modifier.size(100.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(24.dp).clip(CircleShape).background(LightSandColors.accent.copy(alpha = 0.8f)), contentAlignment = Alignment.Center) {
                Text("20", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = LightSandColors.onAccent)
            }
        }
    }
}

/**
 * Footer hint under the grid. It always draws a divider and spacer, even when the text is empty.
 */
@Composable
internal fun HintBar(eventCount: Int) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = colors.divider)
        Spacer(Modifier.height(10.dp))
        // 0 gives an empty string, 1 gives "1 event · tap to preview" and 3 gives "3 events · tap
        // to preview".
        val hintText = if (eventCount > 0) "$eventCount event${if (eventCount > 1) "s" else ""} · tap to preview" else ""
        Text(text = hintText, color = colors.faint, fontSize = 12.sp, fontFamily = inter)
    }
}

/**
 * Round bordered button holding a chevron. When label is null, no accessibility label or role is
 * attached.
 */
@Composable
internal fun ViewNavArrow(
    isLeft: Boolean,
    colors: CalendarColors,
    label: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(CircleShape)
            .border(2.dp, colors.muted, CircleShape)
            .background(color = Color.Transparent)
            .clickable(onClick = onClick)
            .then(if (label != null) Modifier.a11yLabel(label, Role.Button) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The stroke width is a raw pixel value, not dp, so the line weight does not follow screen
        // density.
        Canvas(modifier = Modifier.size(10.dp, 14.dp)) {
            val stroke = 2.5f
            val midY = size.height / 2f
            if (isLeft) {
                // Left chevron: from the top-right corner to the middle of the left edge, then to
                // the bottom-right corner.
                val path = Path().apply {
                    moveTo(size.width, 0f)
                    lineTo(0f, midY)
                    lineTo(size.width, size.height)
                }
                drawPath(path, colors.muted, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            } else {
                // Right chevron mirrors the left one: from top-left to mid-right to bottom-left.
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, midY)
                    lineTo(0f, size.height)
                }
                drawPath(path, colors.muted, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

/** How far the help button keeps from the heading's trailing edge. */
private val CalendarHelpEndGap = 0.dp

/**
 * Jump back to today. Shows as a filled accent pill that can be clicked ([quiet] = false), or as a
 * bordered pill that can't be clicked ([quiet] = true).
 */
@Composable
fun TodayChip(onClick: () -> Unit, quiet: Boolean = false) {
  // In quiet mode the chip is bordered, click is disabled and it reads "Showing Today". Otherwise
  // it has an accent fill with surface-coloured text and reads "Go To Today".
  val c = LocalCalendarColors.current
  val pillShape = RoundedCornerShape(10.dp)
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

/**
 * Picks the series colour's hex value for the given theme, then converts it to a Compose Color.
 */
fun resolveEventColor(event: EventSeries, theme: ThemeColourTransformer.Theme): Color {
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
  // Minutes since midnight at the end of the range. End hours wrap with % 24. Start 23:30 with 90
  // minutes gives 1410 + 90 = 1500; 1500 / 60 = 25 → 1, and 1500 % 60 = 0, so the result is "23:30
  // – 01:00".
  val endMinutes = start.hour * 60 + start.minute + durationMinutes
  val startTxt = "${start.hour.toString().padStart(2, '0')}:${start.minute.toString().padStart(2, '0')}"
  val endTxt = "${(endMinutes / 60 % 24).toString().padStart(2, '0')}:${(endMinutes % 60).toString().padStart(2, '0')}"
  return "$startTxt – $endTxt"
}

/**
 * For series that repeat within a day, keeps only the first instance per (id, occurrence date);
 * instances of other series all pass through.
 */
private fun List<EventInstance>.oneATimesSeriesADay(): List<EventInstance> {
  // Set.add returns false for a key already present, so the first instance in list order wins. Two
  // instances of one series on the 5th keep only the earlier one.
  val shown = mutableSetOf<Pair<Any?, Any?>>()
  return filter { e -> !e.event.repeatsWithinDay || shown.add(e.id to e.occurrenceDate) }
}

/**
 * The calendar screen's top-right help button for a heading row. [top] is its top padding;
 * [endInset] is subtracted from [CalendarHelpEndGap] to give the end padding, never below zero.
 */
@Composable
fun BoxScope.CalendarHeadingHelpButton(top: Dp, endInset: Dp = 0.dp) {
  // Because the gap is zero, any positive endInset drives the difference negative and it is
  // clamped to 0. For example, 4 dp gives -4 dp, which becomes 0 dp.
  val endGap = (CalendarHelpEndGap - endInset).coerceAtLeast(0.dp)
  HelpButton(Modifier.align(Alignment.TopEnd).padding(top = top, end = endGap))
}

// Calendar grid helpers: lay out one month's event pills into lanes and week heights,
// check those heights against the room available, and draw the weekday header row.

/**
 * Lays out one candidate month at [scale]: splits each event into per-week
 * segments carrying its times-that-day count, fits the titles, assigns each
 * week's segments to lanes and reads each week row's height.
 */
internal fun buildMonthFit(
	baseTitleStyle: TextStyle,
	textMeasurer: TextMeasurer,
	cellWidthPx: Int,
	density: Density,
	wordsInView: List<String>,
	visibleMonthEvents: List<EventInstance>,
	weekDates: List<List<LocalDate>>,
	timesThatDay: Map<Pair<String, LocalDate>, Int>,
	visibleMonthStart: LocalDate,
	visibleMonthEnd: LocalDate,
	isLarge: Boolean,
	scale: Float,
): MonthFit {
	// The nominal title size is scaled before fitting; scale 0.8 gives 8 sp titles.
	val nominalTitleSp = 10f.sp
	val pillTitleStyle = baseTitleStyle.copy(fontSize = nominalTitleSp * scale)
	// One title pass serves the whole month. Its fit is applied to every segment, and its
	// foldToOneLine is kept in the result.
	val titlePass = pillTitlePass(textMeasurer, pillTitleStyle, scale, cellWidthPx, density, wordsInView)

	val segments = visibleMonthEvents
		.flatMap { instance ->
			val showTimes = timesThatDay[instance.id to instance.occurrenceDate] ?: 1
			instance.toSegments(weekDates, visibleMonthStart, visibleMonthEnd)
				.map { it.copy(timesThatDay = showTimes) }
		}
		.let { titlePass.fit(it) }

	// Runs once per week, even weeks with no segments. This keeps the lane list index-aligned with
	// weekDates.
	val assignments = weekDates.indices.map { weekIndex ->
		assignLanes(
			segments.filter { it.weekIndex == weekIndex },
			2,
			isLarge,
			scale,
		)
	}
	// Heights stay in week order, one per entry in weekDates; fitsInRoom reads their maximum.
	val weekHeightsDp = assignments.map { fitWeekRow(it, largeText = isLarge, scale = scale).heightDp }

	// foldTitle is a bound reference, so the MonthFit holds on to this title pass and folds titles
	// with the same measurer and style.
	return MonthFit(
		scale = scale,
		lanes = assignments,
		weekHeightsDp = weekHeightsDp,
		foldTitle = titlePass::foldToOneLine,
	)
}

/**
 * A month fits only if its tallest week row fits in [available]. With no
 * height to honour, everything "fits".
 */
internal fun fitsInRoom(available: Dp?, attempt: MonthFit): Boolean =
	available == null || (attempt.weekHeightsDp.maxOrNull() ?: 0) <= available.value

/**
 * The month grid itself: the weekday header, then one row per week holding its day cells with
 * the week's event pills over them. Days outside [month] stay blank. The month steps are offered
 * as accessibility actions; swiping between months belongs to the pager around the grid.
 */
@Composable
internal fun calendarGridContent(
	onNextMonth: (() -> Unit)?,
	onPreviousMonth: (() -> Unit)?,
	density: Density,
	colors: CalendarColors,
	inter: FontFamily,
	weekDates: List<List<LocalDate>>,
	rowHeight: Dp?,
	weekRows: List<WeekRowLayout>,
	onEventClick: (EventInstance) -> Unit,
	filterState: TagFilterState,
	tagFilterColours: Map<String, Colour>,
	month: Month,
	state: CalendarState,
	onDayClick: (LocalDate) -> Unit,
	visibleMonthEvents: List<EventInstance>,
) {
	// Short weekday names are used when the text scale counts as large.
	val headers = if (isLargeTextScale()) DAY_HEADERS_SHORT else DAY_HEADERS
	// Only the callbacks that exist become actions. With both null, the list is empty and no
	// month-step action is offered.
	val steps = listOfNotNull(
		onPreviousMonth?.let { "Previous Month" to it },
		onNextMonth?.let { "Next Month" to it },
	)
	Column(Modifier.fillMaxWidth().a11yActions(*steps.toTypedArray())) {
		DayHeaderRow(headers, colors, inter)
		// Week rows are matched to weekRows by index. getOrNull tolerates a shorter list, and a
		// week with no row is drawn without an overlay.
		weekDates.forEachIndexed { index, week ->
			val row = weekRows.getOrNull(index)
			// A row without an even height takes the height its lanes were fitted to.
			val height = rowHeight ?: with(density) { (row?.heightDp ?: 0).dp }
			// With rowHeight null, a row fitted to 64 gives 64 dp. A week with no fitted row
			// collapses to 0 dp.
			Box(Modifier.fillMaxWidth().height(height)) {
				Row(Modifier.fillMaxSize()) {
					week.forEach { date ->
						val inMonth = date.monthNumber == month.month && date.year == month.year
						// The count covers visible month events that overlap this one date and
						// feeds the cell's spoken label. The click is also guarded, so
						// out-of-month slots do nothing.
						DayCell(
							date = date,
							dayNumber = if (inMonth) date.dayOfMonth else null,
							state = state,
							eventCount = visibleMonthEvents.count { it.intersects(date, date) },
							modifier = Modifier.weight(1f).fillMaxHeight(),
							onClick = { if (inMonth) onDayClick(date) },
						)
					}
				}
				// The overlay is declared after the cell row in the same Box, so its pills draw on
				// top of the day cells.
				if (row != null) {
					EventOverlay(
						row = row,
						onEventClick = onEventClick,
						modifier = Modifier.fillMaxSize(),
						filterState = filterState,
						tagFilterColours = tagFilterColours,
						weekDates = week,
					)
				}
			}
		}
	}
}

/** Weekday header row, one equally weighted cell per header. */
@Composable
private fun DayHeaderRow(headers: List<String>, colors: CalendarColors, fonts: FontFamily) {
	// The header row is marked decorative for accessibility; each cell already speaks its own
	// weekday.
	Row(Modifier.fillMaxWidth().a11yDecorative(), verticalAlignment = Alignment.Top) {
		headers.forEach { wd ->
			Text(
				text = wd,
				modifier = Modifier.weight(1f),
				color = colors.faint,
				fontSize = 10.sp,
				fontWeight = FontWeight.Bold,
				fontFamily = fonts,
				textAlign = TextAlign.Center,
			)
		}
	}
}

// Draws the chevron of a navigation arrow across the whole canvas, pointing left or right.
private fun DrawScope.drawNavArrowChevron(colors: CalendarColors, isLeft: Boolean) {
    // Spans the whole canvas like the chevron in ViewNavArrow, but its stroke width is 2 dp
    // converted to pixels, so it scales with density.
    val w = size.width
    val h = size.height

    val path = Path().apply {
        if (isLeft) {
            moveTo(w, 0f)
            lineTo(0f, h / 2)
            lineTo(w, h)
        } else {
            moveTo(0f, 0f)
            lineTo(w, h / 2)
            lineTo(0f, h)
        }
    }

    drawPath(
        path  = path,
        color = colors.muted,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}
