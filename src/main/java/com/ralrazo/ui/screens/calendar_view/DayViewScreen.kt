package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.isPointerShell
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.LocalClockZone
import com.ralrazo.ui.calendar.LocalScheduledZoneChange
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.datetime.minus
import kotlinx.datetime.atStartOfDayIn
import kotlin.time.Clock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.DAY_FULL
import com.ralrazo.MONTH_NAMES
import com.ralrazo.MONTH_SHORT
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.layout.isLargeTextScale
import kotlinx.datetime.isoDayNumber
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.components.composedEventName
import java.util.Locale
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import com.ralrazo.ui.calendar.ClockTimeline
import kotlinx.datetime.LocalTime
import com.ralrazo.ui.calendar.TimeGutterLabel
import com.ralrazo.ui.calendar.clockText
import com.ralrazo.ui.calendar.secondPassHours
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.calendar.ResizeEdgeHandles
import com.ralrazo.ui.calendar.edgeGrab
import com.ralrazo.ui.rendering.completedReminderDecoration
import com.ralrazo.ui.rendering.completedReminderFade
import com.ralrazo.ui.screens.calendar_view.week_view.ReminderLine
import com.ralrazo.ui.colours.asComposeColor
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.ralrazo.ui.calendar.halfHourLines
import com.ralrazo.ui.calendar.hourLines
import kotlin.math.roundToInt
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextMeasurer
import com.ralrazo.models.CalendarView
import com.ralrazo.models.isPointInTime
import com.ralrazo.ui.adaptive.onMouseDoubleClickInWindow
import com.ralrazo.ui.calendar.ResizeEdge
import com.ralrazo.ui.calendar.ResizeZone
import com.ralrazo.ui.calendar.TimeGutterLabels
import com.ralrazo.ui.calendar.lineLabel
import com.ralrazo.ui.calendar.withDrag
import com.ralrazo.ui.visibility.isVisibleIn
import com.ralrazo.ui.visibility.matchesTagFilter
import kotlinx.datetime.TimeZone
import androidx.compose.runtime.State
import com.ralrazo.ui.calendar.instancesCovering
import com.ralrazo.ui.screens.calendar_view.week_view.NowLineColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.reflect.KFunction1
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.layout.onGloballyPositioned
import com.ralrazo.ui.adaptive.LocalWindowTier
import com.ralrazo.ui.adaptive.WindowTier
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.calendar.EventResizeCommit
import com.ralrazo.ui.components.FilterSheet
import com.ralrazo.ui.screens.calendar_view.week_view.WideScreenWidth

// Height of the date header above each day's hour grid.
private val DAY_HEAD_HEIGHT: Dp = 44.dp

@Composable
fun DayViewScreen(state: CalendarState) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val ambientStyle = LocalTextStyle.current

    val today = state.today

    val scope = rememberCoroutineScope()
    val headPx = with(density) { DAY_HEAD_HEIGHT.toPx() }
    val hourHeightPx = with(density) { DAY_HOUR_HEIGHT.toPx() }

    // Clock changes looked up per date, cached for the current zone and scheduled zone change.
    val zone = LocalClockZone.current
    val scheduled = LocalScheduledZoneChange.current
    // Keyed on zone and scheduled change, so a change to either starts a fresh, empty cache and no
    // ClockChange from the old zone is reused.
    val changes = remember(zone, scheduled) { mutableMapOf<LocalDate, ClockChange>() }

    // Full section height (header and timed grid) for a date.
    val sectionPx by rememberUpdatedState(
        remember(state, headPx, changes, scheduled, zone, hourHeightPx) {
            { date: LocalDate -> sectionPxFor(headPx, state, hourHeightPx, changes, scheduled, zone, date) }
        }
    )
    // Header height for a date.
    val headPxOf by rememberUpdatedState(
        remember(state, headPx) { { date: LocalDate -> headPxFor(headPx, state, date) } }
    )
    // Timed-grid height for a date.
    val dayPxOf by rememberUpdatedState(
        remember(changes, scheduled, zone, hourHeightPx) {
            { date: LocalDate -> dayPxFor(hourHeightPx, changes, scheduled, zone, date) }
        }
    )

    // The current instant, moved on at each minute boundary while the view stays open.
    val nowInstant by produceState(Clock.System.now()) {
        while (true) {
            delay(60_000L - Clock.System.now().toEpochMilliseconds() % 60_000L)
            value = Clock.System.now()
        }
    }
    // Pixel offset of "now" within today, for the current-time line.
    val nowOffsetPx = remember(zone, today, nowInstant) {
        // Elapsed time since midnight is used, so on a clock-change day it can differ from the
        // wall-clock time. For example, 14:30 gives 870 minutes, which is 14.5 × hourHeightPx.
        val midnight = today.atStartOfDayIn(zone)
        (nowInstant - midnight).inWholeMinutes / 60f * hourHeightPx
    }

    // Captured once, so a later change to selectedDate does not move the window.
    val initialDate = remember { state.selectedDate }
    // Base date of the sliding 3-day window; the middle day starts at the selected date.
    val baseDate = remember { mutableStateOf(initialDate - DatePeriod(days = 1)) }
    // The three window dates — only depend on baseDate, so scrolling doesn't recompute them.
    val dates = remember(baseDate.value) { (0..2).map { baseDate.value + DatePeriod(days = it) } }
    // These are not remembered, so they are recomputed on every recomposition from the current
    // window.
    val heads = dates.map { headPxFor(headPx, state, it) }
    val dayPxs = dates.map { dayPxFor(hourHeightPx, changes, scheduled, zone, it) }
    val tops = dayTops(heads, dayPxs)

    // One continuous scroller across the three day sections.
    val scrollState = rememberScrollState()
    val viewportHeightPx = remember { mutableStateOf(0) }
    val pointer = isPointerShell()
    val resize = remember { mutableStateOf<EventResize?>(null) }

    // Scroll so about 8:00 AM of the middle day sits near the top on entry.
    LaunchedEffect(Unit) {
        // The timeline gives the minute position of 8:00 (480), which is converted to hours and
        // then to pixels.
        val eightAmOffsetPx = timelineOf(changes, scheduled, zone, dates[1]).startOf(8 * 60) / 60f * hourHeightPx
        // A 90dp margin leaves 8:00 slightly below the top. The result is clamped at 0 so it never
        // scrolls above the first section.
        val target = (sectionPx(dates[0]) + headPxOf(dates[1]) + eightAmOffsetPx - with(density) { 90.dp.toPx() })
            .coerceAtLeast(0f).toInt()
        scrollState.scrollTo(target)
    }

    // Near either end, re-base the window by one day and shift the scroll by that section's
    // height, so the visible content does not move.
    LaunchedEffect(scrollState) {
        // The pair is observed so that the end of a drag or fling, when isScrollInProgress turns
        // false, emits again and triggers the re-base check at the resting offset.
        snapshotFlow { scrollState.value to scrollState.isScrollInProgress }.collect { (offset, scrolling) ->
            if (scrolling) return@collect
            val base = baseDate.value
            val firstPx = sectionPx(base)
            val lastPx = sectionPx(base + DatePeriod(days = 2))
            when {
                // Prepending newBase adds a section above the content, so the offset grows by
                // exactly that section's height. For example, a 2000px section moves offset 300 to
                // 2300.
                offset < firstPx -> {
                    val newBase = base.minus(DatePeriod(days = 1))
                    // baseDate is set before the delta, so the shift lands on the re-based layout.
                    baseDate.value = newBase
                    scrollState.dispatchRawDelta(sectionPx(newBase))
                }
                // Dropping the first section removes firstPx above the viewport, so the offset
                // shrinks by firstPx to keep the same content in view.
                offset >= firstPx + sectionPx(base + DatePeriod(days = 1)) -> {
                    baseDate.value = base.plus(DatePeriod(days = 1))
                    scrollState.dispatchRawDelta(-firstPx)
                }
            }
        }
    }

    // Which day is visible near the top of the scroll — sync it to the selected day and month.
    val visibleDate = remember {
        derivedStateOf { visibleDayAt(scrollState, baseDate, headPxOf, dayPxOf) }
    }
    // Keyed on the date value, so state is written only when the visible day changes.
    LaunchedEffect(visibleDate.value) {
        state.selectedDay = visibleDate.value.dayOfMonth
        state.currentMonth = Month(visibleDate.value.monthNumber, visibleDate.value.year)
    }

    // Parent ids (have innerEvents) and child (inner-event) ids, for containment nesting,
    // recomputed only when the events change.
    val events = state.events
    val parentEventIds = remember(events) {
        state.events.values.flatten()
            .filter { it.innerEvents.isNotEmpty() }
            .map { it.id }
            .toSet()
    }
    val allInnerIds = remember(events) {
        state.events.values.flatten()
            .flatMap { it.innerEvents }
            .map { it.id }
            .toSet()
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        DayViewBoxContent(
            boxScope = this,
            state = state,
            pointer = pointer,
            today = today,
            scope = scope,
            scrollState = scrollState,
            sectionPx = sectionPx,
            headPxOf = headPxOf,
            nowOffsetPx = nowOffsetPx,
            density = density,
            colors = colors,
            inter = inter,
            headerFont = headerFont,
            visibleDate = visibleDate,
            baseDate = baseDate,
            viewportHeightPx = viewportHeightPx,
            heads = heads,
            dates = dates,
            tops = tops,
            dayPxs = dayPxs,
            resize = resize,
            hourHeightPx = hourHeightPx,
            changes = changes,
            scheduled = scheduled,
            zone = zone,
            parentEventIds = parentEventIds,
            allInnerIds = allInnerIds,
            textMeasurer = textMeasurer,
            ambientStyle = ambientStyle,
            theme = theme,
        )
    }
}

// Header that draws the year line, the today chip, the date and day name
// and the previous and next day arrows.
@Composable
private fun DayViewHeader(
    visibleDate: LocalDate, today: LocalDate, colors: CalendarColors, inter: FontFamily,
    headerFont: FontFamily,
    onPrev: () -> Unit, onNext: () -> Unit, onTodayTap: () -> Unit,
    useFullNames: Boolean = false,
) {
    // The date is compared with the given today, not read from the clock, so callers decide what
    // counts as today.
    val isToday = visibleDate == today
    // isoDayNumber runs from 1 for Monday to 7 for Sunday, so DAY_FULL must list seven days
    // starting with Monday; Sunday gives index 6.
    val fullDay = DAY_FULL[visibleDate.dayOfWeek.isoDayNumber - 1]
    val dayName = if (useFullNames) fullDay else fullDay.uppercase()
    val monthNames = if (useFullNames) MONTH_NAMES else MONTH_SHORT
    val dateNum = visibleDate.dayOfMonth
    // monthNumber is 1 to 12, so both name lists need twelve entries from January; March gives
    // index 2.
    val monthShort = monthNames[visibleDate.monthNumber - 1]

    val largeText = isLargeTextScale()

    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "${visibleDate.year}",
                    color = colors.faint,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    letterSpacing = 3.sp,
                )
                TodayChip(onTodayTap, isToday)
            }
            Spacer(Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both arrows share one help topic, so help for either arrow shows the same entry.
                ViewNavArrow(isLeft = true, colors = colors, label = "Previous Day", modifier = Modifier.helpTopic("day.arrows"), onClick = onPrev)
                // At large text scale the day name goes under the date, and both lines are capped
                // to one line so they cannot wrap into the arrows.
                if (largeText) {
                    Column(
                        modifier = Modifier.helpTopic("day.header"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = "$dateNum $monthShort",
                            color = if (isToday) colors.accent else colors.text,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = headerFont,
                            maxLines = 1,
                        )
                        Text(
                            text = dayName,
                            color = colors.muted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = inter,
                            letterSpacing = 0.6.sp,
                            maxLines = 1,
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.helpTopic("day.header"),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            text = "$dateNum $monthShort",
                            color = if (isToday) colors.accent else colors.text,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = headerFont,
                        )
                        // The bottom padding lifts the smaller day name toward the baseline of the
                        // 30 sp date, since the row aligns the bottoms of both texts.
                        Text(
                            text = dayName,
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = colors.muted,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = inter,
                            letterSpacing = 0.6.sp,
                        )
                    }
                }
                ViewNavArrow(isLeft = false, colors = colors, label = "Next Day", modifier = Modifier.helpTopic("day.arrows"), onClick = onNext)
            }
        }
        // This is drawn after the Column inside the same Box, so it sits on top of the header
        // instead of taking a row of its own.
        CalendarHeadingHelpButton(0.dp)
    }
}

/**
 * Sticky header of the day view: the weekday abbreviation and day number sit in the gutter,
 * with the day's all-day events laid out as clickable chips beside them.
 */
@Composable
private fun DayStickyHeader(
    date: LocalDate,
    allDay: List<EventInstance>,
    theme: ThemeColourTransformer.Theme,
    onEventClick: (EventInstance) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(DAY_HEAD_HEIGHT)
            .helpTopic("day.all-day")
            .background(colors.bg).drawTopBorder(colors.border, 2.dp)
            .drawBehind { drawHeaderBackground(colors, this) },
        verticalAlignment = Alignment.Top
    ) {
        // The gutter has a fixed DAY_GUTTER width and its text is aligned to the end. The 8dp end
        // padding separates the day label from the all-day area.
        Column(
            modifier = Modifier
                .width(DAY_GUTTER)
                .fillMaxHeight()
                .padding(end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.End
        ) {
            // isoDayNumber runs 1 for Monday to 7 for Sunday, so subtracting 1 indexes DAY_FULL
            // from 0. For example, a Wednesday gives 3, which becomes index 2 and then "WED".
            // Locale.ROOT keeps the uppercasing the same whatever the device locale is.
            val dayName =
                DAY_FULL[date.dayOfWeek.isoDayNumber - 1].take(3).uppercase(Locale.ROOT)
            val dayNumber = date.dayOfMonth.toString()

            Text(
                text = dayName, color = colors.muted,
                fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
                letterSpacing = 1.2.sp, maxLines = 1, style = glyphCentred(9.sp)
            )
            Text(
                text = dayNumber, color = colors.text,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
                maxLines = 1, style = glyphCentred(15.sp)
            )
        }


        // This row takes all the width left after the fixed gutter.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .drawBehind { drawAllDayBackground(colors, this) }
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The placeholder label appears only when the day has no all-day events. Otherwise the
            // chips take its place.
            if (allDay.isEmpty()) Text(
                text = "ALL DAY",
                modifier = Modifier.padding(start = 2.dp),
                color = colors.faint,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = 1.2.sp
            )
            allDay.forEach { instance ->
                val base = resolveEventColor(instance.event, theme)

                // Chip text is black on light event colours and white on dark ones, so the title
                // stays readable against the event's colour.
                val onBase = if (base.toColour().isLight()) Color.Black else Color.White

                // Every chip has weight 1, so all-day events share the row width equally. With
                // more events each chip gets narrower, and its one-line title is ellipsized.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(5.dp))
                        .background(base) // Flat background, no brush
                        .clickable { onEventClick(instance) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = composedEventName(instance.title, instance.qualifier, onBase),
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = onBase,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = inter,
                        overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * The rule is centred on yOffset by lifting it half this height. At zero the box has no height and
 * its top sits exactly on yOffset.
 */
private val MidnightRuleLabelHeight = 0.dp

/** A text style whose glyphs are centred vertically in their line box,
 * with the line's extra space trimmed at top and bottom.
 */
private fun glyphCentred(size: TextUnit) =
  TextStyle(
    fontSize = size,
    lineHeightStyle =
      LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both,
      ),
  )

/** The full date label shown on a midnight rule: weekday, day, month name and year. */
private fun midnightLabel(date: LocalDate): String =
  "${DAY_FULL[date.dayOfWeek.isoDayNumber - 1]} ${date.dayOfMonth} " +
    "${MONTH_NAMES[date.monthNumber - 1]} ${date.year}"

/** A midnight rule: a full-column drawn line with the day label in a pill on top of it,
 * centred vertically on [yOffset].
 */
@Composable
private fun DayRule(label: String, yOffset: Dp, colLeft: Dp, topic: String) {
  val colors = LocalCalendarColors.current
  // The box is shifted right by colLeft but still fills the full parent width. The end padding of
  // colLeft pulls its right edge back to the parent's right edge.
  Box(
    Modifier
      .offset(colLeft, yOffset - MidnightRuleLabelHeight / 2)
      .fillMaxWidth()
      .padding(start = 0.dp, top = 0.dp, end = colLeft, bottom = 0.dp)
      .height(MidnightRuleLabelHeight)
      .helpTopic(topic),
    contentAlignment = Alignment.Center,
  ) {
    // The rule line across the full column width.
    Box(Modifier.fillMaxWidth().height(3.dp).background(colors.border))
    // The date label in a bordered pill over the line.
    val family = LocalBodyFontFamily.current
    // Trimming at both ends keeps the pill's 5 dp vertical padding even around the glyphs, so the
    // label sits centred on the 3 dp line.
    val labelStyle = glyphCentred(11.sp)
    Text(
      text = label,
      modifier = Modifier
        .background(colors.bg, RoundedCornerShape(10.dp))
        .border(1.dp, colors.border, RoundedCornerShape(10.dp))
        .padding(horizontal = 12.dp, vertical = 5.dp),
      color = colors.muted,
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold,
      fontFamily = family,
      maxLines = 1,
      style = labelStyle,
    )
  }
}

/** The pixel top of each day, where every day takes its head height plus its body height. */
fun dayTops(headsPx: List<Float>, daysPx: List<Float>): List<Float> =
  headsPx.indices.runningFold(0f) { top, i -> top + headsPx[i] + daysPx[i] }.dropLast(1)

/** As [dayTops], for days whose bodies all have the same height. */
fun dayTops(headsPx: List<Float>, dayPx: Float): List<Float> =
  dayTops(headsPx, List(headsPx.size) { dayPx })

/** The drawn span of an instance on [timeline]. */
internal fun drawnSpan(instance: EventInstance, timeline: ClockTimeline): Pair<Int, Int> =
  drawnSpan(instance.time, instance.duration.toTotalMinutes(), timeline)

/** The drawn span of an event starting at [start] and lasting [durationMinutes],
 * drawn at least 15 minutes long.
 */
internal fun drawnSpan(start: LocalTime, durationMinutes: Int, timeline: ClockTimeline): Pair<Int, Int> {
  // Minutes since midnight; seconds are dropped. For example, 09:30 gives 570.
  val startMin = start.hour * 60 + start.minute
  // Zero, negative and very short durations are drawn as 15 minutes so they stay visible. For
  // example, 09:30 lasting 10 minutes gives span(570, 585).
  return timeline.span(startMin, startMin + durationMinutes.coerceAtLeast(15))
}

// Hour labels of a day with a clock change: the hours before the change, the times
// just before and after the change line, and the hours after it (repeated hours are
// placed at their second pass).
@Composable
private fun ClockChangeGutter(
    change: ClockChange,
    timeline: ClockTimeline,
    dayTop: Dp,
    fromHour: Int,
    lastDay: Boolean,
    inter: FontFamily
) {
    val colors = LocalCalendarColors.current
    val lineY = clockChangeY(dayTop, change.atMinute)
    // shiftMinutes may be negative, e.g. atMinute 120 with shift -60 gives 60.
    val after = change.atMinute + change.shiftMinutes
    for (h in fromHour..24) {
        val mins = h * 60
        // Hours at or past the change are labelled around the line and by the loop below.
        if (mins >= change.atMinute) break
        TimeGutterLabel(clockText(mins), clockChangeY(dayTop, mins), DAY_GUTTER, colors, inter)
    }
    TimeGutterLabel(
        clockText(change.atMinute - 1), lineY - 8.dp, DAY_GUTTER, colors, inter
    )
    TimeGutterLabel(clockText(after), lineY + 10.dp, DAY_GUTTER, colors, inter)
    val secondPass = change.secondPassHours().toMap()
    // The 24:00 label is drawn only on the last day.
    val span = if (lastDay) 24 else 23
    // Starts at the first whole hour after the new clock time, e.g. after = 180 starts at hour 4,
    // because 180 already has its own label below the line.
    for (h in (after / 60) + 1..span) {
        val mins = h * 60
        TimeGutterLabel(
            clockText(mins),
            clockChangeY(dayTop, secondPass[mins] ?: timeline.startOf(mins)),
            DAY_GUTTER, colors, inter
        )
    }
}

/** Where [minute] (a timeline position) falls below [dayTop]. */
private fun clockChangeY(dayTop: Dp, minute: Int): Dp = dayTop + DAY_HOUR_HEIGHT * minute / 60f

/** Index of the last day whose top is at or above y, or 0 if there is none. */
fun dayIndexAt(y: Float, tops: List<Float>): Int =
    tops.indexOfLast { it <= y }.coerceAtLeast(0)

// ── Layout constants ──────────────────────────────────────────────────────

private val DAY_HOUR_HEIGHT = 64.dp

private val TAB_HEIGHT = 22.dp

/** Extra top inset added to the scroll position when deciding where the pinned parent row sits. */
private val LocalDayStuckInset: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/**
 * Draws a parent event: a name tab just above its start line, a tinted block over its span with
 * optional resize handles, its inner events, and a pinned name row while the grid is scrolled
 * through the parent. The tab and the pinned row open the parent via [onClick]; inner events
 * report through [onInnerClick].
 */
@Composable
private fun DayParentEventBlock(
    parent: EventInstance,
    colLeft: Dp,
    colWidth: Dp,
    dayYOffset: Dp,
    timeline: ClockTimeline,
    scrollState: ScrollState,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    resizable: Boolean = false,
    onClick: (EventSeries) -> Unit,
    onInnerClick: (EventInstance) -> Unit,
) {
    // Parents starting outside the day are not drawn.
    val parentStart = parent.time.hour * 60 + parent.time.minute
    // Minutes since midnight, so 09:30 gives 570; the valid range is 0 through 1439.
    if (parentStart < 0 || parentStart >= 1440) return
    // The drawn span is in minutes, like parentStart, since both ends are divided by 60 to get
    // hours.
    val (drawnParentStart, drawnParentEnd) = drawnSpan(parent, timeline)
    // With 64 dp per hour, a drawn start of 570 minutes puts the top 608 dp below dayYOffset.
    val topDp = dayYOffset + DAY_HOUR_HEIGHT * drawnParentStart / 60f
    // Height follows the parent's drawn span, never below 22 dp.
    val headerHeight = (DAY_HOUR_HEIGHT * (drawnParentEnd - drawnParentStart) / 60f - 4.dp).coerceAtLeast(22.dp)

    // This one colour fills the tab and the pinned row, and tints the block at 13% alpha.
    val parentColor = resolveEventColor(parent.event, theme)
    // Read only so the block depends on the calendar colours local.
    LocalCalendarColors.current
    val density = LocalDensity.current
    // The 6 dp inset on each side is why the width below loses 12 dp.
    val headerLeft = colLeft + 6.dp
    val headerWidth = colWidth - 12.dp

    // ── Tab on the top border ─────────────────────────────────────────
    // A fixed-height tab that sits above the event's start line and is at most as wide as the
    // block. It shows the event name (ellipsized) and the time range; tapping it opens the parent.
    Box(
        modifier = Modifier
            .offset(headerLeft, topDp - TAB_HEIGHT)
            .widthIn(max = headerWidth)
            .height(TAB_HEIGHT)
            .helpTopic("day.parent")
            .clip(
                androidx.compose.foundation.shape.RoundedCornerShape(
                    topStart = 5.dp, topEnd = 5.dp, bottomStart = 0.dp, bottomEnd = 0.dp,
                ),
            )
            .background(parentColor)
            .clickable { onClick(parent.event) }
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Black or white text is picked from the fill's lightness so the name stays readable.
        val tabContentColor = if (parentColor.toColour().isLight()) Color.Black else Color.White
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // weight with fill = false lets the name shrink and ellipsize without stretching. The
            // unweighted time range keeps its full width.
            Text(
                composedEventName(parent.title, parent.qualifier, tabContentColor),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                color = tabContentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Text(
                formatEventTimeRange(parent),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
                color = tabContentColor.copy(alpha = 0.72f),
                maxLines = 1,
            )
        }
    }
    // ── Full parent: tinted block with a parent-colour top border ─────
    Box(
        modifier = Modifier
            .offset(headerLeft, topDp)
            .width(headerWidth)
            .height(headerHeight)
            .clip(
                androidx.compose.foundation.shape.RoundedCornerShape(
                    topStart = 0.dp, topEnd = 4.dp, bottomEnd = 4.dp, bottomStart = 4.dp,
                ),
            )
            .background(parentColor.copy(alpha = 0.13f))
            .then(Modifier.drawTopBorder(parentColor, strokeDp = 2.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // ── Resize handles on the top and bottom edges ────────────────
        if (resizable) {
            ResizeEdgeHandles(true, true, false, edgeGrab(headerHeight.value))
        }
    }

    // ── Inner events of the parent ────────────────────────────────────
    for (evt in parent.innerEvents) {
        // Inner events get the same column and day offset as the parent, so they place themselves
        // on the day grid rather than inside the block.
        DayInnerEventBlock(
            evt,
            colLeft,
            colWidth,
            dayYOffset,
            timeline,
            inter,
            theme,
            onInnerClick
        )
    }

    // ── Stuck name row ────────────────────────────────────────────────
    // While the scroll position (plus the stuck inset) lies inside the parent's span, pin the
    // name and time range at the top of the visible area; tapping it opens the parent.
    val headerVisualBottom = 28.dp
    // scrollState.value is in pixels, so it is converted to dp before being compared with topDp.
    val stuckTopDp = with(density) { scrollState.value.toDp() } + LocalDayStuckInset.current
    // The pinned row shows only while the pin point is strictly inside the block and more than 28
    // dp above its bottom. For a 608 dp top and 124 dp height, that is between 608 and 704 dp. A
    // block at the 22 dp minimum never shows it.
    if (stuckTopDp > topDp && stuckTopDp < topDp + headerHeight - headerVisualBottom) {
        // The row hangs 6 dp below the pin point and is right-aligned in the block width, which is
        // why only its left corners are rounded.
        Box(
            modifier = Modifier
                .offset(headerLeft, stuckTopDp + 6.dp)
                .width(headerWidth),
            contentAlignment = Alignment.TopEnd,
        ) {
            // Same contrast rule as the tab.
            val contentColor = if (parentColor.toColour().isLight()) Color.Black else Color.White
            Row(
                modifier = Modifier
                    .helpTopic("day.parent")
                    .clip(
                        androidx.compose.foundation.shape.RoundedCornerShape(
                            topStart = 6.dp, bottomStart = 6.dp,
                        )
                    )
                    .background(parentColor)
                    .clickable { onClick(parent.event) }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    composedEventName(parent.title, parent.qualifier, contentColor),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    color = contentColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    formatEventTimeRange(parent),
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                    color = contentColor.copy(alpha = 0.72f),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Fixed height, so a marker never grows with duration the way a timed block does.
 */
private val DAY_REMINDER_MARKER_HEIGHT = 20.dp

/**
 * A reminder rendered as a single-line marker in the day
 * view — *not* a timed block. Draws a coloured vertical line
 * followed by the title and the HH:mm time. Honors
 * completed reminders (strikethrough + fade).
 */
@Composable
private fun DayReminderMarker(
    instance: EventInstance,
    colLeft: Dp,
    colWidth: Dp,
    dayYOffset: Dp,
    timeline: ClockTimeline,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    onClick: (EventInstance) -> Unit,
) {
    val minuteOfDay = instance.time.hour * 60 + instance.time.minute
    // Only minutes within a single day (0 to 1439) can be placed on the grid; anything else is
    // skipped and draws nothing.
    if (minuteOfDay !in 0 until 1440) return
    // Minutes go through the timeline before scaling, at 60.dp per hour. If startOf yields 570,
    // the marker's top sits 570.dp below dayYOffset.
    val top = dayYOffset + DAY_HOUR_HEIGHT * timeline.startOf(minuteOfDay) / 60f
    val color = resolveEventColor(instance.event, theme)
    val c = LocalCalendarColors.current
    // Zero-padded so that 9:05 reads "09:05".
    val timeLabel = "${instance.time.hour.toString().padStart(2, '0')}:${instance.time.minute.toString().padStart(2, '0')}"
    // The row is inset 6.dp on each side of the column, hence the width of colWidth minus 12.dp.
    Row(
        modifier = Modifier
            .offset(x = colLeft + 6.dp, y = top)
            .width(colWidth - 12.dp)
            .height(DAY_REMINDER_MARKER_HEIGHT)
            .helpTopic("day.reminder")
            .clickable { onClick(instance) }
            .completedReminderFade(instance.isStruck),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReminderLine(fill = color, theme = theme, modifier = Modifier.fillMaxHeight())
        // Title in default text colour, struck if completed.
        Text(
            text = composedEventName(instance.title, instance.qualifier, c.text),
            modifier = Modifier.weight(1f),
            color = c.text,
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
            textDecoration = completedReminderDecoration(instance.isStruck),
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
        )
        // This label has no weight, so it keeps its full width while a long title ellipsizes.
        Text(
            text = timeLabel,
            color = c.muted,
            fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
        )
    }
}

// Inner block drawn for one event in the day view. It works out the block's vertical span from
// the event's drawn minutes, picks a darkened tint, then lays out the title and time either
// stacked or side by side depending on the block's height.
@Composable
private fun DayInnerEventBlock(
    instance: EventInstance,
    colLeft: Dp,
    colWidth: Dp,
    dayYOffset: Dp,
    timeline: ClockTimeline,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    onClick: (EventInstance) -> Unit,
) {
    val startMin = instance.time.hour * 60 + instance.time.minute
    // Start minute outside 0..1439 (a full day is 1440 minutes) means the block cannot sit in this
    // day, so nothing is drawn.
    if (startMin < 0 || startMin >= 1440) return
    // Span follows the clock timeline so a block covers its full event.
    val (y0, y1) = drawnSpan(instance, timeline)
    // Minutes map to hour heights, so y0 = 90 places the top one and a half hour heights below
    // dayYOffset.
    val topDp = dayYOffset + DAY_HOUR_HEIGHT * y0 / 60f
    // The 3dp trimmed off leaves a gap between back-to-back blocks; the 22dp floor holds even for
    // zero or negative spans.
    val heightDp = (DAY_HOUR_HEIGHT * (y1 - y0) / 60f - 3.dp).coerceAtLeast(22.dp)

    LocalCalendarColors.current
    val source = instance.event.eventColour.colourForTheme(theme).asComposeColor()
    // Darken ~35% for the block background.
    val bg = source.copy(red = source.red * 0.65f, green = source.green * 0.65f, blue = source.blue * 0.65f)

    // Left inset from the column edge; the width also drops 10dp on the right, so the block spans
    // colWidth - 26dp.
    val insetDp = 16.dp

    // Order matters: clip comes before background and clickable so both the fill and the touch
    // feedback keep the rounded corners.
    Box(
        modifier = Modifier
            .offset(x = colLeft + insetDp, y = topDp)
            .width(colWidth - insetDp - 10.dp)
            .height(heightDp)
            .helpTopic("day.inner")
            .clip(RoundedCornerShape(4.dp))
            .background(bg)
            .clickable { onClick(instance) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Leading colour stripe
        Box(modifier = Modifier.fillMaxHeight().width(3.dp).background(source))
        // Text colour is chosen against the darkened bg, not the source colour, since bg is what
        // sits behind the title.
        val onBg = if (bg.toColour().isLight()) Color.Black else Color.White
        // Event title combined with its qualifier.
        val title = composedEventName(instance.title, instance.qualifier, onBg)
        val timeText = formatEventTimeRange(instance)

        // Stacked puts the time under the title; otherwise both share one row.
        if (labelFor(heightDp) == BlockLabel.Stacked) {
            Column(
                modifier = Modifier.fillMaxSize().padding(start = 10.dp, top = 4.dp, end = 7.dp, bottom = 3.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    InnerEventDot()
                    Text(
                        title, color = onBg, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        fontFamily = inter, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
                Text(
                    timeText,
                    modifier = Modifier.padding(start = 9.dp),
                    color = Color.White.copy(alpha = 0.7f), fontSize = 9.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = inter, maxLines = 1,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize().padding(start = 10.dp, end = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                InnerEventDot()
                // Blocks shorter than InlineLabelMinHeight use smaller text.
                val compact = heightDp < InlineLabelMinHeight
                // weight(1f) gives the title only the width left after the time label, so a long
                // title ellipsizes while the time stays whole.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = onBg,
                    fontSize = if (compact) 8.5.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    timeText,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = if (compact) 7.5.sp else 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws the day grid: the repeated hour band of a backward clock change, hour and
 * half-hour lines, and the gutter divider.
 */
private fun drawDayGrid(
    change: ClockChange?,
    colors: CalendarColors,
    gutterPx: Float,
    hourHeightPx: Float,
    timeline: ClockTimeline,
    totalHours: Float,
    drawScope: DrawScope,
) {
    // The repeated hour band is drawn before the lines so that the hour and half-hour lines paint
    // over it. It covers minutes atMinute - amount to atMinute. For example, atMinute 180 and
    // amount 60 shade 2 to 3 hours down the grid. It starts at the gutter and spans the rest of
    // the width.
    change?.let {
        if (it.goesBack) {
            drawScope.drawRect(
                color = colors.divider.copy(alpha = 0.45f),
                topLeft = Offset(gutterPx, (it.atMinute - it.amount) / 60f * hourHeightPx),
                size = Size(
                    drawScope.size.width - gutterPx,
                    it.amount / 60f * hourHeightPx,
                ),
            )
        }
    }

    val lines = timeline.hourLines(change)
    lines.forEach { hour ->
        val y = hour * hourHeightPx / 60f
        drawScope.drawLine(
            color = colors.divider,
            start = Offset(0f, y),
            end = Offset(drawScope.size.width, y),
            strokeWidth = drawScope.run { 1.dp.toPx() },
        )
    }
    // Half-hour lines are derived from the same list as the hour lines, so both stay aligned with
    // the clock change.
    halfHourLines(lines).forEach { half ->
        val y = half * hourHeightPx / 60f
        drawScope.drawLine(
            color = colors.divider.copy(alpha = 0.4f),
            start = Offset(0f, y),
            end = Offset(drawScope.size.width, y),
            strokeWidth = drawScope.run { 1.dp.toPx() },
        )
    }
    // The divider runs the full day height, totalHours hour heights.
    drawScope.drawLine(
        color = colors.divider,
        start = Offset(gutterPx, 0f),
        end = Offset(gutterPx, hourHeightPx * totalHours),
        strokeWidth = drawScope.run { 1.dp.toPx() },
    )
}

/** Opens the detail sheet for an event series at the instance's tick. */
private fun openSeriesDetail(
    state: CalendarState,
    date: LocalDate,
    inst: EventInstance,
    series: EventSeries,
) {
    state.openEventDetail(series, date, inst.tick)
}

/** Opens the detail sheet for an event series at the instance's tick. */
private fun openSeriesDetailFromList(
    state: CalendarState,
    date: LocalDate,
    inst: EventInstance,
    series: EventSeries,
) {
    state.openEventDetail(series, date, inst.tick)
}

/** Opens the detail sheet of an inner event within its parent event. */
private fun openInnerEventDetail(
    state: CalendarState,
    inst: EventInstance,
    inner: EventInstance,
) {
    state.openInnerEventDetail(inner, inst.event)
}

/** Opens the detail sheet for the event an instance belongs to. */
private fun openInstanceDetail(
    state: CalendarState,
    date: LocalDate,
    instance: EventInstance,
) {
    state.openEventDetail(instance.event, date, instance.tick)
}

/** Opens the detail sheet for the event an instance belongs to. */
private fun openInstanceDetailFromDay(
    state: CalendarState,
    date: LocalDate,
    instance: EventInstance,
) {
    state.openEventDetail(instance.event, date, instance.tick)
}

/**
 * Left edge of slot [i]. The column is divided by `count` and the slot sits
 * at `index`.
 */
private fun slotLeft(colLeft: Dp, colWidth: Dp, slots: List<DaySlot>, i: Int): Dp =
    colLeft + colWidth * slots[i].index / slots[i].count

/**
 * The width is the column split evenly by count, so count must be above zero. With a 300dp column,
 * count 3 and index 2, the slot sits at 200dp and is 100dp wide.
 */
private fun slotWidth(colWidth: Dp, slots: List<DaySlot>, i: Int): Dp =
    colWidth / slots[i].count

/** Whether an instance can be resized: only with a pointer and only when it isn't read-only. */
internal fun resizable(pointer: Boolean, inst: EventInstance) = pointer && !inst.isReadOnly

/** The sticky header's bottom border, inset by half the stroke so it stays inside the bounds. */
private fun drawHeaderBackground(colors: CalendarColors, drawScope: DrawScope) {
    val y = drawScope.size.height - drawScope.run { 0.5.dp.toPx() }
    drawScope.drawLine(
        color = colors.divider,
        start = Offset(0f, y),
        end = Offset(drawScope.size.width, y),
        strokeWidth = drawScope.run { 1.dp.toPx() },
    )
}

/** The divider down the left edge, between the gutter and the all-day events. */
private fun drawAllDayBackground(colors: CalendarColors, drawScope: DrawScope) {
    drawScope.drawLine(
        color = colors.divider,
        start = Offset(0f, 0f),
        end = Offset(0f, drawScope.size.height),
        strokeWidth = drawScope.run { 1.dp.toPx() },
    )
}

/** Accent dot at the leading edge and an accent line across the middle of the canvas. */
private fun drawAccentMarker(colors: CalendarColors, drawScope: DrawScope) {
    val y = drawScope.size.height / 2f
    drawScope.drawCircle(
        color = colors.accent,
        radius = drawScope.run { 4.dp.toPx() },
        center = Offset(0f, y),
    )
    drawScope.drawLine(
        color = colors.accent,
        start = Offset(0f, y),
        end = Offset(drawScope.size.width, y),
        strokeWidth = drawScope.run { 2.dp.toPx() },
    )
}

/**
 * Vertical offset for one day: the scroll position clamped to the day's range,
 * from its top in [tops] to that top plus its height in [dayPxs].
 */
private fun Density.dayOffset(
    tops: List<Float>,
    dayIdx: Int,
    scrollState: ScrollState,
    dayPxs: List<Float>,
): IntOffset {
    val top = tops[dayIdx].roundToInt()
    // Before the day's top, the offset sticks at the top; past its end, it stops at top plus the
    // rounded height. The rounded height must not be negative, or coerceIn throws.
    return IntOffset(0, scrollState.value.coerceIn(top, top + dayPxs[dayIdx].roundToInt()))
}

/**
 * Content of the day view's scrolling area: for each date its hour grid, gutter labels,
 * timed events, parent blocks and point-in-time markers, followed by the midnight and
 * clock-change rules, the now-marker and the sticky all-day headers.
 */
@Composable
internal fun BoxWithConstraintsScope.dayColumnGrid(
    pointer: Boolean,
    dayPxs: List<Float>,
    tops: List<Float>,
    heads: List<Float>,
    dates: List<LocalDate>,
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    state: CalendarState,
    ambientStyle: TextStyle,
    resize: MutableState<EventResize?>,
    resizeZones: Array<List<ResizeZone>>,
    textMeasurer: TextMeasurer,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    colors: CalendarColors,
    hourHeightPx: Float,
    density: Density,
    nowOffsetPx: Float,
    today: LocalDate,
    parentEventIds: Set<String>,
    allInnerIds: Set<String>,
    scrollState: ScrollState,
) {
    // Column x-origin is just past the shared time gutter; width is the column
    // width minus the gutter so events never collide with labels.
    val colLeft = DAY_GUTTER
    val colWidth = maxWidth - DAY_GUTTER
    val gutterPx = with(density) { DAY_GUTTER.toPx() }
    val zones = ArrayList<ResizeZone>()
    // Each composition installs a fresh list here, so zones from an earlier layout do not persist.
    // It is filled while the dates loop runs.
    resizeZones[0] = zones
    // Double-click target over the whole area, pointer devices only.
    if (pointer) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .onMouseDoubleClickInWindow { offset, callback, size ->
                    createAtDoubleClick(
                        tops,
                        heads,
                        dates,
                        hourHeightPx,
                        density,
                        state,
                        changes,
                        scheduled,
                        zone,
                        offset,
                        callback,
                        size,
                    )
                },
        )
    }
    dates.forEachIndexed { dIdx, date ->
        // Top of this date's hour grid.
        val yOffD = with(density) { (tops[dIdx] + heads[dIdx]).toDp() }
        val change = changeOn(changes, scheduled, zone, date)
        val timeline = timelineOf(changes, scheduled, zone, date)
        // Hours come from the timeline rather than a fixed 24, so a 1380-minute timeline gives 23.
        val totalHours = timeline.lengthMinutes / 60f
        Canvas(
            Modifier
                .offset(y = yOffD)
                .fillMaxWidth()
                .height(with(density) { dayPxs[dIdx].toDp() }),
        ) {
            drawDayGrid(change, colors, gutterPx, hourHeightPx, timeline, totalHours, this)
        }
        // Gutter labels, or the clock-change gutter on a day with a clock change.
        if (change != null) {
            ClockChangeGutter(change, timeline, yOffD, if (heads[dIdx] > 0f) 1 else 0, dIdx == 2, inter)
        } else {
            val hasHead = heads[dIdx] > 0f
            val rows = if (dIdx < 2) 23 else 24
            // On a day with a header, the first label starts one hour height lower.
            val topLabelY = if (heads[dIdx] > 0f) yOffD + DAY_HOUR_HEIGHT else yOffD
            TimeGutterLabels(if (hasHead) 1 else 0, rows, DAY_HOUR_HEIGHT, DAY_GUTTER, topLabelY, colors, inter)
        }
        val dayWithDrag = state.events[date].orEmpty()
            .filter { !it.allDay && it.isVisibleIn(CalendarView.DAY, state.tagFilter) }
            .filter { it.matchesTagFilter(state.tagFilter) }
            .withDrag(resize.value, date)
        val parentEvents = dayWithDrag.filter { it.id in parentEventIds }
        // Inner events that are not parents are left out of both lists and are not drawn here.
        val standaloneEvents = dayWithDrag.filter { it.id !in parentEventIds && it.id !in allInnerIds }
        // Parents and ranged standalone events share the slot layout; point-in-time
        // markers are drawn separately below.
        val slotted = parentEvents + standaloneEvents.filter { !it.event.kind.isPointInTime }
        // Slots line up index for index with slotted. Parents come first in slotted, so a parent's
        // index in parentEvents is also its slot index, which the parent-block loop below relies
        // on.
        val slots = assignDaySlots(slotted.map { drawnSpan(it, timeline) })
        // Each resizable instance gets a `Move` zone over the whole block plus
        // `Start` and `End` strips sized by `edgeGrab`.
        if (pointer) {
            slotted.forEachIndexed { idx, inst ->
                if (!resizable(pointer, inst)) return@forEachIndexed
                val (s0, e0) = drawnSpan(inst, timeline)
                with(density) {
                    val top = (yOffD + DAY_HOUR_HEIGHT * s0 / 60f).toPx()
                    // Blocks are drawn 4dp shorter than their span, with a 22dp floor. Any span
                    // under 26dp of grid height still gets a 22dp target.
                    val height = (DAY_HOUR_HEIGHT * (e0 - s0) / 60f - 4.dp).coerceAtLeast(22.dp)
                    val gripPxF = edgeGrab(height.value).toPx()
                    // Zones are inset 6dp from each side of the slot.
                    val left = (slotLeft(colLeft, colWidth, slots, idx) + 6.dp).toPx()
                    val right = (slotLeft(colLeft, colWidth, slots, idx) + slotWidth(colWidth, slots, idx) - 6.dp).toPx()
                    val bottom = top + height.toPx()
                    zones += ResizeZone(inst, ResizeEdge.Move, Rect(left, top, right, bottom))
                    // The Start and End strips lie inside the Move rect, covering its top and
                    // bottom gripPxF.
                    zones += ResizeZone(inst, ResizeEdge.Start, Rect(left, top, right, top + gripPxF))
                    zones += ResizeZone(inst, ResizeEdge.End, Rect(left, bottom - gripPxF, right, bottom))
                }
            }
        }
        // Parents alone in their slot carry a title tab. Each entry is
        // `(parentTopDp, tabWidthDp)`.
        val parentEdges = slotted.withIndex()
            .filter { (rawIdx, inst) -> inst.id in parentEventIds && slots[rawIdx].count == 1 }
            .map { (_, inst) ->
                val parentTop = yOffD + DAY_HOUR_HEIGHT * drawnSpan(inst, timeline).first / 60f
                // Name and time are measured with the same sizes the tab uses, 10sp bold and 9sp.
                val headW = textMeasurer
                    .measure(inst.composedName, ambientStyle.merge(TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = inter)))
                    .size.width
                val timeW = textMeasurer
                    .measure(formatEventTimeRange(inst), ambientStyle.merge(TextStyle(fontSize = 9.sp, fontFamily = inter)))
                    .size.width
                // Widths are measured in px, so the sum is converted to dp before the 22dp padding
                // is added.
                parentTop to (with(density) { (headW + timeW).toDp() } + 22.dp)
            }
        slotted.forEachIndexed { idx, inst ->
            // Single-lane events lying within or reaching into a parent's tab
            // get a TabOverlap.
            if (inst.id in parentEventIds) return@forEachIndexed
            val (s0, e0) = drawnSpan(inst, timeline)
            val rowTopDp = yOffD + DAY_HOUR_HEIGHT * s0 / 60f
            val rowBottomDp = yOffD + DAY_HOUR_HEIGHT * e0 / 60f
            // Only events with a lane to themselves are checked against tabs; shared lanes always
            // get null.
            val interiorTabOver: TabOverlap? = if (slots[idx].count <= 1) {
                parentEdges.firstNotNullOfOrNull { (peDp, tabWDp) ->
                    val tabTop = peDp - TAB_HEIGHT
                    // The tab occupies [peDp − TAB_HEIGHT, peDp]. A 1dp tolerance on both ends
                    // still counts a row touching either edge as covered.
                    val coveredByTab = rowTopDp >= tabTop - 1.dp &&
                        rowBottomDp <= peDp + 1.dp
                    // This matches a row that starts above the tab's top and ends below it.
                    val reachesUpToTab = rowBottomDp > tabTop &&
                        rowTopDp < tabTop
                    // Covered takes precedence over reaching. firstNotNullOfOrNull uses the first
                    // parent that matches either test.
                    when {
                        coveredByTab -> TabOverlap(true, tabWDp)
                        reachesUpToTab -> TabOverlap(false, tabWDp)
                        else -> null
                    }
                }
            } else null
            DayStandaloneEventBlock(
                inst.event,
                inst.time,
                inst.owner,
                slotLeft(colLeft, colWidth, slots, idx),
                slotWidth(colWidth, slots, idx),
                yOffD,
                timeline,
                change,
                scrollState,
                inter,
                theme,
                interiorTabOver,
                resizable(pointer, inst),
            ) { openSeriesDetail(state, date, inst, it) }
        }
        // Parent blocks are drawn after the standalone blocks.
        parentEvents.forEachIndexed { idx, inst ->
            DayParentEventBlock(
                inst,
                slotLeft(colLeft, colWidth, slots, idx),
                slotWidth(colWidth, slots, idx),
                yOffD,
                timeline,
                scrollState,
                inter,
                theme,
                resizable(pointer, inst),
                { openSeriesDetailFromList(state, date, inst, it) },
                { openInnerEventDetail(state, inst, it) },
            )
        }
        // Point-in-time markers (reminders and alarms) across the whole column.
        standaloneEvents.filter { it.event.kind.isPointInTime }.forEach { marker ->
            DayReminderMarker(
                marker,
                colLeft,
                colWidth,
                yOffD,
                timeline,
                inter,
                theme,
            ) { openInstanceDetail(state, date, it) }
        }
    }
    // Midnight rule for days without a sticky header.
    dates.forEachIndexed { dIdx, date ->
        if (heads[dIdx] != 0f) return@forEachIndexed
        // heads is zero on this path, so this equals tops[dIdx].
        val yOffD = with(density) { (tops[dIdx] + heads[dIdx]).toDp() }
        DayRule(midnightLabel(date), yOffD, colLeft, "day.midnight")
    }
    // Clock-change rule at the minute of the change.
    dates.forEachIndexed { dIdx, date ->
        val change = changeOn(changes, scheduled, zone, date) ?: return@forEachIndexed
        val yOffD = with(density) { (tops[dIdx] + heads[dIdx]).toDp() }
        DayRule(
            change.lineLabel(),
            yOffD + DAY_HOUR_HEIGHT * change.atMinute / 60f,
            colLeft,
            "day.clock-change",
        )
    }
    // Now-marker on today's column.
    val nowIdx = dates.indexOf(today)
    // When today is not among the dates, no marker is drawn.
    if (nowIdx >= 0) {
        // nowOffsetPx is measured at hourHeightPx per hour, so the ratio rescales it to
        // DAY_HOUR_HEIGHT. 450px at 150px per hour gives 3 hour heights.
        val dY = with(density) { (tops[nowIdx] + heads[nowIdx]).toDp() } + DAY_HOUR_HEIGHT * nowOffsetPx / hourHeightPx
        Canvas(Modifier.offset(x = colLeft, y = dY - 4.dp).width(colWidth).height(10.dp)) {
            drawRect(color = NowLineColor, topLeft = Offset(0f, 4.dp.toPx() - 0.5.dp.toPx()), size = Size(size.width, 1.dp.toPx()))
            drawCircle(color = NowLineColor, radius = 3.dp.toPx(), center = Offset(0f, 4.dp.toPx()))
        }
    }
    // Sticky all-day rows for days that have a header.
    dates.forEachIndexed { dIdx, date ->
        if (heads[dIdx] == 0f) return@forEachIndexed
        DayStickyHeader(
            date,
            allDayOn(state, date),
            theme,
            { openInstanceDetailFromDay(state, date, it) },
            Modifier.offset {
                val top = tops[dIdx]
                // Pin the row to the viewport top while scrolled within this day.
                val pinned = minOf(maxOf(scrollState.value.toFloat(), top), top + dayPxs[dIdx])
                IntOffset(0, pinned.roundToInt())
            },
        )
    }
}

/**
 * An empty result gives the day no all-day block, so its height is 0.
 */
private fun allDayOn(
    state: CalendarState,
    date: LocalDate
): List<EventInstance> =
    state.events.instancesCovering(date)
        .filter { it.allDay && it.isVisibleIn(CalendarView.DAY, state.tagFilter) }
        .filter { it.matchesTagFilter(state.tagFilter) }

/** Pixel height of the all-day block above [date]'s grid (0 when it has no all-day
 *  events). */
private fun headPxFor(headPx: Float, state: CalendarState, date: LocalDate): Float =
    if (allDayOn(state, date).isEmpty()) 0f else headPx

/** Total pixel height of [date]'s section: the grid plus its all-day block. */
private fun sectionPxFor(
    headPx: Float,
    state: CalendarState,
    hourHeightPx: Float,
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    date: LocalDate,
): Float =
    headPxFor(headPx, state, date) + dayPxFor(hourHeightPx, changes, scheduled, zone, date)

/** Scrolls forward or back by the height of one day's section. */
private fun scrollByOneDay(
    scope: kotlinx.coroutines.CoroutineScope,
    scrollState: ScrollState,
    sectionPx: (LocalDate) -> Float,
    visibleDate: State<LocalDate>,
    forward: Boolean,
) {
    scope.launch {
        val target = if (forward) {
            // Going forward skips the visible day's own section, which is its grid plus any
            // all-day block.
            scrollState.value + sectionPx(visibleDate.value)
        } else {
            // Going back uses the previous day's section height, because that is the section
            // scrolled into view above.
            scrollState.value - sectionPx(visibleDate.value.minus(DatePeriod(days = 1)))
        }
        // Clamped at 0 so stepping back from the first section stops at the top. The fraction is
        // truncated.
        scrollState.scrollTo(target.coerceAtLeast(0f).toInt())
    }
}

/** Rebases the list on the day before [today] and scrolls so the current time sits 90dp below the top. */
private fun jumpToToday(
    scope: kotlinx.coroutines.CoroutineScope,
    today: LocalDate,
    nowOffsetPx: Float,
    density: androidx.compose.ui.unit.Density,
    scrollState: ScrollState,
    baseDate: MutableState<LocalDate>,
    sectionPx: (LocalDate) -> Float,
    headPxOf: (LocalDate) -> Float,
) {
    scope.launch {
        // Yesterday becomes the first section, so the offset below counts from its top.
        baseDate.value = today.minus(DatePeriod(days = 1))
        // The offset skips yesterday's whole section and today's all-day block, for example 2400 +
        // 0 + 1000 − 180 (90dp at density 2) = 3220.
        val target = (sectionPx(today.minus(DatePeriod(days = 1))) +
            headPxOf(today) + nowOffsetPx - density.run { 90.dp.toPx() })
            .coerceAtLeast(0f).toInt()
        scrollState.scrollTo(target)
    }
}

@Composable
private fun DayViewBoxContent(
    state: CalendarState,
    pointer: Boolean,
    today: LocalDate,
    scope: kotlinx.coroutines.CoroutineScope,
    scrollState: ScrollState,
    sectionPx: (LocalDate) -> Float,
    headPxOf: (LocalDate) -> Float,
    nowOffsetPx: Float,
    density: Density,
    colors: com.ralrazo.CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    visibleDate: State<LocalDate>,
    baseDate: MutableState<LocalDate>,
    viewportHeightPx: MutableState<Int>,
    heads: List<Float>,
    dates: List<LocalDate>,
    tops: List<Float>,
    dayPxs: List<Float>,
    resize: MutableState<EventResize?>,
    hourHeightPx: Float,
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    parentEventIds: Set<String>,
    allInnerIds: Set<String>,
    textMeasurer: TextMeasurer,
    ambientStyle: TextStyle,
    theme: ThemeColourTransformer.Theme,
    boxScope: BoxWithConstraintsScope,
) {
    val maxWidth = boxScope.maxWidth
    // Full day and month names are used only when the width is at least WideScreenWidth.
    val useFullNames = maxWidth >= WideScreenWidth
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val visibleDay = visibleDate.value
        // monthNumber (1..12) and isoDayNumber (Monday 1 to Sunday 7) are one-based, so both
        // subtract one to index the arrays. For example, a Sunday gives index 6 into DAY_FULL.
        // Both header variants share the same previous, next and today actions.
        if (pointer) PointerCalendarHeader(state = state, title = "${visibleDay.dayOfMonth} ${MONTH_NAMES[visibleDay.monthNumber - 1]}", year = visibleDay.year, showingToday = (visibleDay == today), prevLabel = "Previous Day", nextLabel = "Next Day", onPrev = { scrollByOneDay(scope, scrollState, sectionPx, visibleDate, forward = false) }, onNext = { scrollByOneDay(scope, scrollState, sectionPx, visibleDate, forward = true) }, onToday = { jumpToToday(scope, today, nowOffsetPx, density, scrollState, baseDate, sectionPx, headPxOf) }, eyebrow = "${DAY_FULL[visibleDay.dayOfWeek.isoDayNumber - 1].uppercase()} \u00b7 ${visibleDay.year}") else DayViewHeader(visibleDate = visibleDate.value, today = today, colors = colors, inter = inter, headerFont = headerFont, onPrev = { scrollByOneDay(scope, scrollState, sectionPx, visibleDate, forward = false) }, onNext = { scrollByOneDay(scope, scrollState, sectionPx, visibleDate, forward = true) }, onTodayTap = { jumpToToday(scope, today, nowOffsetPx, density, scrollState, baseDate, sectionPx, headPxOf) }, useFullNames = useFullNames)
        HorizontalDivider(thickness = 1.dp, color = colors.divider)
        // The viewport height is recorded on every layout placement, so it follows size changes.
        Box(Modifier.fillMaxSize().onGloballyPositioned {
            coordinates -> onViewportSized(viewportHeightPx, coordinates)
        }, contentAlignment = Alignment.TopStart) {
            // The visible day's header height becomes the inset that stays stuck at the top.
            val currentPos = dates.indexOf(visibleDate.value)
            // indexOf returns -1 when the visible date is not in dates, so getOrElse falls back to
            // a zero inset instead of throwing.
            val currentStuckInset = heads.getOrElse(currentPos) { 0f }
            // The header height arrives in pixels and is converted to Dp here. Because this is a
            // compositionLocalOf, descendants that read the inset recompose whenever the visible
            // day changes.
            CompositionLocalProvider(LocalDayStuckInset provides with (density) { currentStuckInset.toDp() }) {
                dayViewScreenBody(scrollState = scrollState, density = density, tops = tops, heads = heads, dayPxs = dayPxs, resizeState = resize, pointer = pointer, dates = dates, hourHeightPx = hourHeightPx, changes = changes, scheduled = scheduled, zone = zone, state = state, today = today, nowOffsetPx = nowOffsetPx, colors = colors, inter = inter, parentEventIds = parentEventIds, allInnerIds = allInnerIds, textMeasurer = textMeasurer, ambientStyle = ambientStyle, theme = theme)
            }
        }
    }
    // EventResizeCommit receives the current value, which may be null, and dismissing it clears
    // the shared resize state.
    EventResizeCommit(resize = resize.value, onDone = { resize.value = null })
    val tier = LocalWindowTier.current
    // The sheet is composed after the column, so it draws on top of it, aligned to the bottom of
    // the enclosing box. It is left out entirely at the Expanded tier.
    if (tier != WindowTier.Expanded) {
        FilterSheet(
            tags = state.filterTags,
            filterState = state.tagFilter,
            onToggleTag = { onTagToggled(state, it) },
            onClear = { state.clearTagFilter() },
            onToggleShowHidden = { state.toggleShowHidden() },
            partners = state.partners,
            selectedOwnerId = state.selectedOwnerId,
            onSelectOwner = { onOwnerSelected(state, it) },
            modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter).fillMaxWidth() },
        )
    }
}
