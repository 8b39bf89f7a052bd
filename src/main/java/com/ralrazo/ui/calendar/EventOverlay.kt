/*
 * Draws one week row of the month calendar: a coloured pill for each event segment, a "×N" count
 * line under pills that repeat on a day, and a "···" marker for day columns with hidden events.
 * EventOverlay takes a prepared WeekRowLayout and places every piece by absolute offset inside a
 * BoxWithConstraints whose width is split into seven equal cells. A pill's colour is the event's
 * colour for the current theme. Under a single-tag filter it comes from the map that
 * computeTagFilterColours builds beforehand, and pills outside the filter get a dimmed colour. The
 * previews seed a CalendarState and run segmenting, title fitting, lane assignment and row fitting
 * before showing the overlay.
 */
package com.ralrazo.ui.calendar

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.models.countsDown
import com.ralrazo.models.hasTag
import com.ralrazo.models.intersects
import com.ralrazo.models.isSingleInstanceVariant
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.components.eventTitleWords
import com.ralrazo.ui.components.fittedEventName
import com.ralrazo.ui.layout.isLargeTextScale
import com.ralrazo.ui.rendering.DeadlineUrgency
import com.ralrazo.ui.rendering.LocalMinuteTick
import com.ralrazo.ui.rendering.completedReminderDecoration
import com.ralrazo.ui.rendering.completedReminderFade
import com.ralrazo.ui.rendering.deadlineUrgencyOf
import com.ralrazo.ui.rendering.overdueHatch
import com.ralrazo.ui.rendering.rememberUrgencyPulse
import com.ralrazo.ui.rendering.urgencyPulse

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.minus
import kotlinx.datetime.plus

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Passed to BarSegmentShape as its end inset, and used as the title's start padding when a segment
 * has startsTrue set.
 */
val EndInset = 4.dp

private val ChevronDepth = 6.dp
private val CornerRadius = 3.dp
private val SegmentTitleVerticalOffset = (-1).dp

/**
 * End padding of every pill title, so text stays clear of the pill's right end.
 */
val PillTextEndPadding = 4.dp

/**
 * Row height used only by the week preview below.
 */
private val WeekRowHeight = 72.dp

// Under a single-tag filter, events of that tag that share a slug (or, without one, a title) share
// the colour of the earliest occurrence. Keyed by event id.
fun computeTagFilterColours(
    instances: List<EventInstance>,
    filterState: TagFilterState,
    theme: ThemeColourTransformer.Theme,
): Map<String, Colour> {
    // Only a single-tag filter yields colours. With None or MultipleTags the map is empty, and
    // EventOverlay then uses each event's own theme colour.
    val activeTagId = (filterState as? TagFilterState.SingleTag)?.tagId ?: return emptyMap()
    // Events are sorted by date before keys are assigned, so the earliest occurrence decides a
    // key's colour. sortedBy is stable, so same-date ties keep their input order.
    val tagEvents = instances
        .filter { it.event.hasTag(activeTagId) }
        .sortedBy { it.occurrenceDate }
        .map { it.event }
    if (tagEvents.isEmpty()) return emptyMap()
    val slugColours = LinkedHashMap<String, Colour>()
    for (event in tagEvents) {
        // A blank slug falls back to the title. Example: occurrences of one slug on the 3rd (red)
        // and the 10th (blue) both end up red, because only the first colour for a key is stored.
        val slugKey = event.slug.ifBlank { event.title }
        if (!slugColours.containsKey(slugKey)) {
            slugColours[slugKey] = event.eventColour.colourForTheme(theme)
        }
    }
    // An event seen several times makes associate write its id more than once, but every write
    // carries the same key colour. getValue cannot miss because the loop above inserted every key.
    return tagEvents.associate { event ->
        val slugKey = event.slug.ifBlank { event.title }
        event.id to slugColours.getValue(slugKey)
    }
}

// "···" marker for a day column that has more events than the row fits.
@Composable
fun EventOverflowSegment(colors: CalendarColors, inter: FontFamily, col: Int, overflowY: Dp, cellWidth: Dp, hiddenCount: Int = 0, day: LocalDate? = null, height: Dp = 14.dp * LocalMonthTypeScale.current) {
    // Example at scale 1: the default 14dp height gives 14sp dots, and a 10dp overflow row gives
    // 11sp dots.
    val scale = LocalMonthTypeScale.current
    // Rows shorter than the default height get a smaller dot run.
    val dotSize = if (height < 14.dp * scale) 11.sp * scale else 14.sp * scale
    // With hiddenCount 0 there is no label. Without a day the fallback reads, for example, "3
    // more, not shown".
    val spoken = if (hiddenCount > 0) {
        day?.let { SpokenLabels.overflow(hiddenCount, it) } ?: "$hiddenCount more, not shown"
    } else null
    // The 2dp offset and the 4dp width cut leave a 2dp gap on each side. Example: cellWidth 51dp
    // and col 2 give x 104dp and width 47dp.
    Box(
        modifier = Modifier
            .offset(x = cellWidth * col + 2.dp, y = overflowY)
            .width(cellWidth - 4.dp)
            .height(height)
            .helpTopic("month.overflow")
            .background(colors.faint.copy(alpha = 0.25f), RoundedCornerShape(CornerRadius))
            // Announced to screen readers only when some events are hidden.
            .then(if (spoken != null) Modifier.a11yRow(spoken, null) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Line height equals the font size and both trims are on, so the dots sit centred even in
        // rows shorter than the text's natural line.
        Text(
            "···",
            color = colors.muted,
            fontSize = dotSize,
            fontWeight = FontWeight.Bold,
            fontFamily = inter,
            textAlign = TextAlign.Center,
            style = TextStyle(
                lineHeight = dotSize,
                lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
            ),
        )
    }
}

/**
 * Places each segment by absolute offset. row.topsDp is read by the same index as row.segments, so
 * the two lists must stay the same length. row.overflow and row.overflowTopsDp are read for
 * columns 0 to 6. weekDates only supplies the day for overflow announcements, and the empty
 * default gives the generic label.
 */
@Composable
fun EventOverlay(
    row: WeekRowLayout,
    onEventClick: (EventInstance) -> Unit,
    modifier: Modifier = Modifier,
    filterState: TagFilterState = TagFilterState.None,
    tagFilterColours: Map<String, Colour> = emptyMap(),
    weekDates: List<LocalDate> = emptyList(),
) {
    val inter = LocalBodyFontFamily.current
    val colors = LocalCalendarColors.current
    val currentTheme = LocalCalendarThemeMode.current
    // At large text scale the per-pill title is skipped; the row's a11yRow still announces the event.
    val largeText = isLargeTextScale()
    BoxWithConstraints(modifier = modifier) {
        // Example: a 360dp-wide overlay gives cells of about 51.4dp.
        val cellWidth = maxWidth / 7
        row.segments.forEachIndexed { index, seg ->
            // Null means the pill is outside the active tag filter and is drawn dimmed.
            val pillColour = when (filterState) {
                is TagFilterState.SingleTag ->
                    if (seg.instance.event.hasTag(filterState.tagId))
                        // Looked up by instance id. When the map has no entry, the event's own
                        // colour for the current theme is used.
                        tagFilterColours[seg.instance.id] ?: seg.instance.event.eventColour.colourForTheme(currentTheme)
                    else null
                is TagFilterState.MultipleTags ->
                    if (filterState.tagIds.any { seg.instance.event.hasTag(it) })
                        seg.instance.event.eventColour.colourForTheme(currentTheme)
                    else null
                else -> seg.instance.event.eventColour.colourForTheme(currentTheme)
            }
            // Filtered-out pills get a fixed translucent fill instead of a tag colour.
            val targetBg = pillColour?.asComposeColor() ?: Color(0x2E968264)
            // Dimmed pills get fixed muted text. Otherwise text is black on light pill colours and
            // white on dark ones, judged by Colour.isLight.
            val targetText = when {
                pillColour == null -> Color(0x66644832)
                pillColour.isLight() -> Color.Black
                else -> Color.White
            }
            // Both colours animate over 300ms, so changing the filter fades pills rather than
            // snapping them.
            val bg by animateColorAsState(targetBg, animationSpec = tween(300), label = "pill_bg")
            val textColor by animateColorAsState(targetText, animationSpec = tween(300), label = "pill_text")
            val shape = BarSegmentShape(seg.startsTrue, seg.endsTrue, CornerRadius, ChevronDepth, EndInset)
            // The pill starts startEdgeDp left of its first cell, and the width adds both edge
            // amounts. Example: startCol 1, endCol 3, cellWidth 50dp, edges 2dp and 3dp give x
            // 48dp and width 155dp.
            val x = cellWidth * seg.startCol - seg.startEdgeDp.dp
            val segWidth = cellWidth * (seg.endCol - seg.startCol + 1) + seg.startEdgeDp.dp + seg.endEdgeDp.dp
            // Height depends on the month type scale, and the count line below uses the same value
            // so it starts where the pill ends.
            val segHeight = seg.renderHeightDp(LocalMonthTypeScale.current).dp
            val y = row.topsDp[index].dp
            // Title text is padded at the start only when startsTrue is set.
            val textStartPad = if (seg.startsTrue) EndInset else 0.dp
            val itemCountsDown = seg.instance.event.kind.countsDown
            val itemCompleted = seg.instance.isCompleted
            // Reading LocalMinuteTick.current ties this call to the minute tick, so urgency is
            // recomputed as time passes. The result drives the pulse, the overdue hatch and the
            // spoken label.
            val urgency = deadlineUrgencyOf(
                itemCountsDown,
                itemCompleted,
                seg.instance.occurrenceDate,
                seg.instance.time,
                LocalMinuteTick.current,
            )
            val pulse = rememberUrgencyPulse(urgency)
            Box(
                modifier = Modifier
                    .offset(x = x, y = y)
                    .width(segWidth)
                    .height(segHeight)
                    .helpTopic("month.pill")
                    .completedReminderFade(seg.instance.isStruck)
                    .urgencyPulse(pulse)
                    // Overdue pills are drawn with a hatch brush instead of a flat fill.
                    .then(
                        if (urgency == DeadlineUrgency.Overdue) {
                            // The hatch is built from the animated fill colour, so it fades along
                            // with filter changes.
                            Modifier.background(overdueHatch(bg), shape)
                        } else {
                            Modifier.background(bg, shape)
                        }
                    )
                    .clickable(onClick = remember(onEventClick, seg) { { onEventClick(seg.instance) } })
                    .a11yRow(SpokenLabels.event(seg.instance, urgency, true)),
                contentAlignment = Alignment.Center,
            ) {
                if (!largeText) {
                    PillTitle(seg, textColor, inter, Modifier.padding(start = textStartPad, end = PillTextEndPadding))
                }
                // Small dot at the pill's end marks a single-instance variant.
                if (seg.instance.event.isSingleInstanceVariant) {
                    // The dot takes the text colour at 55% alpha, so it stays visible on both
                    // light and dark pills.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 3.dp)
                            .size(4.dp)
                            .background(textColor.copy(alpha = 0.55f), CircleShape),
                    )
                }
            }
        }
        // Same-day count lines: the ×N mark sits below the pill at the segment's start column.
        row.segments.forEachIndexed { index, seg ->
            if (seg.timesThatDay > 1) {
                val scale = LocalMonthTypeScale.current
                // The count sits directly under its pill, with y = pill top + pill height.
                // Example: top 20dp and height 16dp give y 36dp. Its width is one cell, at the
                // segment's start column, whatever the pill spans.
                Text(
                    text = "×" + seg.timesThatDay,
                    modifier = Modifier
                        .offset(x = cellWidth * seg.startCol + 2.dp, y = (row.topsDp[index] + seg.renderHeightDp(scale)).dp)
                        .width(cellWidth - 4.dp)
                        .height(countLineHeightDp(scale).dp)
                        .helpTopic("month.pill")
                        .wrapContentHeight(Alignment.CenterVertically)
                        // Screen readers get the count through the pill's own announcement.
                        .a11yDecorative(),
                    color = colors.muted,
                    fontSize = 9.sp * scale,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = TextStyle(
                        lineHeight = 9.sp * scale,
                        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
                    ),
                )
            }
        }
        // Per-column overflow markers.
        for (col in 0 until 7) {
            // A marker is drawn only for columns with hidden events, using the row's own top and
            // height for each one.
            if (row.overflow[col] > 0) {
                EventOverflowSegment(colors, inter, col, row.overflowTopsDp[col].dp, cellWidth, row.overflow[col], weekDates.getOrNull(col), row.overflowHeightDp.dp)
            }
        }
    }
}

// Pill title: uses the fitted lines and size when present, otherwise the composed title at the base size.
@Composable
fun PillTitle(seg: EventSegment, textColor: Color, inter: FontFamily, modifier: Modifier = Modifier) {
    // A null title means no fitted lines were computed for this segment.
    val fitted = seg.title
    // A fitted size is used as is. Without one, the base is 10sp times the month type scale.
    val fontSize = fitted?.sizeSp?.sp ?: (10f.sp * LocalMonthTypeScale.current)
    val text = if (fitted != null) fittedEventName(fitted.lines, textColor) else composedEventName(seg.instance.title, seg.instance.qualifier, textColor)
    // Fitted lines are already broken, so they clip with no soft wrap. Composed titles wrap and
    // ellipsize within seg.lineCount lines. Either way at least one line is allowed.
    Text(
        text,
        modifier = modifier,
        color = textColor,
        textDecoration = completedReminderDecoration(seg.instance.isStruck),
        textAlign = TextAlign.Center,
        overflow = if (fitted != null) TextOverflow.Clip else TextOverflow.Ellipsis,
        softWrap = fitted == null,
        maxLines = (fitted?.lines?.size ?: seg.lineCount).coerceAtLeast(1),
        style = pillTitleStyle(inter, fontSize),
    )
}

/**
 * Shows one overflow marker with the default hiddenCount of 0, so no spoken label is attached.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
fun EventOverlay_Overflow_Preview() {
    val colWidth = 51.dp
    val lightApplied: ThemeColourTransformer.Theme = ThemeColourTransformer.Theme.LIGHT
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors,
        LocalCalendarThemeMode provides lightApplied,
    ) {
        Box(Modifier.width(colWidth).height(20.dp), contentAlignment = Alignment.TopStart) {
            val inter = LocalBodyFontFamily.current
            EventOverflowSegment(LightSandColors, inter, 0, 3.dp, colWidth)
        }
    }
}

// ----------------------------------------------------------------------------
//  EventOverlay — Preview
//
//  Seeds sample events, runs them through segmenting, title fitting and lane
//  assignment, then previews the pills for the week containing today.
// ----------------------------------------------------------------------------

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun EventOverlay_Preview() {
    // A fresh state filled by addSampleEvents, so the preview does not depend on stored data.
    val state = CalendarState()
    state.addSampleEvents()

    val lightApplied: ThemeColourTransformer.Theme = ThemeColourTransformer.Theme.LIGHT
    val weekDates = state.buildWeekDates()

    val monthStart = state.currentMonth.firstDay()
    val monthEnd   = LocalDate(
        state.currentMonth.year,
        state.currentMonth.month,
        state.daysInMonth(),
    )
    // Events from every day list that touch the current month, with duplicates removed by key.
    val allEvents = state.events.values.flatten()
        .filter { it.intersects(monthStart, monthEnd) }
        .distinctBy { it.key }

    // Measured pill-title fit at the preview's cell width.
    val previewDensity = LocalDensity.current
    // The 360dp cell width must match the overlay's width set below, or the fitted titles will not
    // match the drawn cells.
    val previewCellPx = previewDensity.run { (360.dp / 7).roundToPx() } // BoxWithConstraints runs at preview width
    val previewStyle = pillTitleStyle(LocalBodyFontFamily.current, 10f.sp)
    // Every title word of the month's events is passed in for measuring at scale 1 and the base
    // 10sp size.
    val measurePass = pillTitlePass(
        rememberTextMeasurer(), previewStyle, 1f, previewCellPx, LocalDensity.current,
        allEvents.flatMap { eventTitleWords(it.title, it.qualifier) }.map { it.text },
    )
    // Segments are built for all weeks of the month, then given fitted titles.
    val allSegments = measurePass.fit(allEvents.flatMap { it.toSegments(weekDates, monthStart, monthEnd) })

    // Find the week row that contains today
    val todayWeekIdx = weekDates.indexOfFirst { week -> week.any { it == state.today } }.coerceAtLeast(0)
    val rowSegments  = allSegments.filter { it.weekIndex == todayWeekIdx }
    // Lanes are assigned only for the chosen week's segments, and fitWeekRow below turns the
    // result into the row layout.
    val result        = assignLanes(rowSegments, 2)
    val filterState   = TagFilterState.None
    val theme = lightApplied
    // With the None filter this map is empty. The call is kept to show how the overlay's inputs
    // are built. weekDates is not passed on, so overflow labels use the generic text.
    val previewTagColours = computeTagFilterColours(
        instances = allEvents,
        filterState = filterState,
        theme = theme,
    )
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors,
        LocalCalendarThemeMode provides lightApplied,
    ) {
        EventOverlay(
            row = fitWeekRow(result),
            onEventClick = { },
            modifier = Modifier.width(360.dp).height(WeekRowHeight),
            filterState = filterState,
            tagFilterColours = previewTagColours,
        )
    }
}

/**
 * Adds three tags and nine events to the state: two all-day events tomorrow, five timed events
 * from today to four days ahead, and two timed events in the past. Then it refreshes once.
 */
fun CalendarState.addSampleEvents() {
    val mode = ThemeColourTransformer.Theme.LIGHT

    val workTag     = addTag("Work", Colour(59, 130, 246), mode)
    val personalTag = addTag("Personal", Colour(34, 197, 94), mode)
    val healthTag   = addTag("Health", Colour(239, 68, 68), mode)

    // today is read once, so all sample dates are offsets from the same day.
    val today = this.today

    // All-day events tomorrow
    addEvent(
        "preview-allday-1",
        "Team off-site",
        LocalTime(0, 0),
        listOf(workTag),
        today.plus(DatePeriod(days = 1)),
        eventColour = ColourLightDark(workTag.lightModeColour, workTag.darkModeColour),
        allDay = true
    )

    addEvent(
        "preview-allday-2",
        "Bank Holiday",
        LocalTime(0, 0),
        listOf(personalTag),
        today.plus(DatePeriod(days = 1)),
        eventColour = ColourLightDark(personalTag.lightModeColour, personalTag.darkModeColour),
        allDay = true
    )

    // Timed events
    addEvent(
        "preview-1",
        "Morning standup",
        LocalTime(9, 0),
        listOf(workTag),
        today,
        duration = "30m",
        eventColour = ColourLightDark(Colour(59, 130, 246), Colour(29, 78, 216))
    )

    addEvent(
        "preview-2",
        "Gym session",
        LocalTime(7, 30),
        listOf(healthTag),
        today,
        duration = "1h",
        eventColour = ColourLightDark(healthTag.lightModeColour, healthTag.darkModeColour)
    )

    addEvent(
        "preview-3",
        "Dentist appointment",
        LocalTime(14, 0),
        listOf(healthTag),
        today.plus(DatePeriod(days = 2)),
        duration = "1h",
        eventColour = ColourLightDark(Colour(220, 38, 38), Colour(153, 27, 27))
    )

    addEvent(
        "preview-4",
        "Project review",
        LocalTime(11, 0),
        listOf(workTag),
        today.plus(DatePeriod(days = 3)),
        duration = "2h",
        eventColour = ColourLightDark(Colour(37, 99, 235), Colour(29, 78, 216))
    )

    addEvent(
        "preview-5",
        "Dinner with friends",
        LocalTime(19, 30),
        listOf(personalTag),
        today.plus(DatePeriod(days = 4)),
        duration = "2h",
        eventColour = ColourLightDark(Colour(22, 163, 74), Colour(21, 128, 61))
    )

    // Past events
    addEvent(
        "preview-past-1",
        "All Day",
        LocalTime(10, 0),
        listOf(workTag),
        today.minus(DatePeriod(days = 3)),
        duration = "3h",
        eventColour = ColourLightDark(workTag.lightModeColour, workTag.darkModeColour)
    )

    addEvent(
        "preview-past-2",
        "Run",
        LocalTime(8, 0),
        listOf(healthTag),
        today.minus(DatePeriod(days = 2)),
        duration = "45m",
        eventColour = ColourLightDark(healthTag.lightModeColour, healthTag.darkModeColour),
        allDay = false
    )

    // Runs once after all adds, so the state's event lists include every sample before the preview
    // reads them.
    refreshEventsBlocking()
}
