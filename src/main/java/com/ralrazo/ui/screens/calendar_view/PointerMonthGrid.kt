package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize

import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.CalendarView
import com.ralrazo.models.EventInstance
import com.ralrazo.models.effectiveEndDate
import com.ralrazo.models.intersects
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.units.Month
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.onMouseDoubleClickInWindow
import com.ralrazo.ui.calendar.computeTagFilterColours
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.util.blendedWith
import com.ralrazo.ui.util.contrastRatio
import com.ralrazo.ui.util.darkened
import com.ralrazo.ui.visibility.isVisibleIn
import com.ralrazo.ui.visibility.matchesTagFilter

import kotlinx.datetime.LocalDate

/**
 * Vertical pitch of one pill in a day cell's stack: an 18 dp pill plus the
 * 2.5 dp column gap to the next.
 */
private val PillPitch = 20.5.dp

/** Height of an event pill. */
private val PillHeight = 18.dp

/**
 * Height reserved in a day cell for the day-number badge above the pill stack.
 */
private val DayNumberBand = 29.dp

/**
 * Per-pill line style: a 12 sp line with the glyphs centred and the line
 * trimmed at both ends, so both text runs sit centred in the pill.
 */
private val PillLineStyle = TextStyle(
    lineHeight = 12.sp,
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)

/** The fixed Mon-first labels of the in-grid header. */
private val WeekdayLabels = listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")

/**
 * Horizontal gap between a timed pill's time prefix and its name, in dp.
 */
private val PillTimeGap = 5.dp

/** Letters of the event name kept before the ellipsis in the narrow-cell trim. */
private const val MinNameLetters = 4

/**
 * Minimum contrast ratio (3:1, WCAG non-text component floor) a pill must show
 * against the page before it gets a tonal outline.
 */
private const val MinShapeContrast = 3.0f

/**
 * How far a low-contrast pill's outline steps off its fill (toward white in
 * dark, darker in light); deliberately subtle so it reads as a hairline edge,
 * not a second tone.
 */
private const val OutlineShift = 0.3f

/**
 * Month grid: a weekday header row, then one row per week of day cells with
 * their event pills.
 */
@Composable
fun PointerMonthGrid(
    state: CalendarState,
    month: Month,
    onDayClick: (LocalDate) -> Unit,
    onEventClick: (EventInstance) -> Unit,
    filterState: TagFilterState,
    modifier: Modifier = Modifier,
    onDayDoubleClick: (LocalDate, Rect) -> Unit = { _, _ -> },
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current

    // The weeks are rebuilt only when `month` changes.
    val weeks = remember(month) { state.buildWeekDates(month) }
    // These are the first and last dates shown in the grid. first() throws if buildWeekDates
    // returns no weeks.
    val gridStart = weeks.first().first()
    val gridEnd = weeks.last().last()
    val events = state.events
    // `eventsRevision` is part of the key so a change re-buckets even when the
    // events map is the same instance.
    val eventsRevision = state.eventsRevision
    // filterState is a key because it decides which events are kept at all.
    val byDay = remember(events, eventsRevision, gridStart, gridEnd, filterState) {
        eventsByDay(state, gridStart, gridEnd, filterState)
    }
    // theme is a key because tag colours are resolved per theme.
    val slugColors = remember(byDay, filterState, theme) {
        // A multi-day instance sits in several day lists, so the lists are de-duplicated before
        // colours are computed.
        computeTagFilterColours(byDay.values.flatten().distinct(), filterState, theme)
    }

    Column(
        modifier = modifier.padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Decorative chrome: the weekday headers carry no event content, so
        // they are hidden from screen readers.
        Row(
            modifier = Modifier.fillMaxWidth().a11yDecorative(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The labels are fixed. They only line up if every week list runs Monday to Sunday.
            WeekdayLabels.forEach { dow ->
                Text(
                    text = dow,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 9.dp, bottom = 10.dp),
                    color = c.faint,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    letterSpacing = 1.4.sp,
                )
            }
        }
        HorizontalDivider(thickness = 1.dp, color = c.divider)

        // Week rows share the remaining height equally.
        weeks.forEachIndexed { rowIdx, week ->
            if (rowIdx > 0) HorizontalDivider(thickness = 1.dp, color = c.divider)
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                week.forEach { date ->
                    val inMonth =
                        date.year == month.year && date.monthNumber == month.month
                    // The selection highlight applies only when the displayed month is the state's
                    // current month. Otherwise, selectedDay would light up the same day number in
                    // any month.
                    val isSelected = inMonth && month == state.currentMonth &&
                        date.dayOfMonth == state.selectedDay
                    // Days with no bucketed events have no map entry.
                    val dayEvents = byDay[date] ?: emptyList()
                    // Stable per-day click lambda so the call-site churn doesn't
                    // defeat Compose skipping.
                    val onClickForDay = remember(onDayClick, date) { { onDayClick(date) } }
                    // Stable per-day double-click lambda. Forwards the cell's
                    // window rect to the caller together with the day.
                    val onDoubleClickForDay = remember(onDayDoubleClick, date) {
                        { rect: Rect -> onDayDoubleClick(date, rect) }
                    }
                    PointerDayCell(
                        date = date,
                        inMonth = inMonth,
                        isSelected = isSelected,
                        state = state,
                        events = dayEvents,
                        filterState = filterState,
                        slugColours = slugColors,
                        onClick = onClickForDay,
                        onDoubleClick = onDoubleClickForDay,
                        onEventClick = onEventClick,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * This returns entries only for days that have at least one event, so callers fall back to an
 * empty list. In the sort, false orders before true, so negating readsAsAllDay puts all-day items
 * first. Ties are then ordered by time, keeping their input order.
 */
private fun eventsByDay(
    state: CalendarState,
    start: LocalDate,
    end: LocalDate,
    filterState: TagFilterState,
): Map<LocalDate, List<EventInstance>> {
    val result = mutableMapOf<LocalDate, MutableList<EventInstance>>()
    // The range filter runs here so an event that starts before `start` but
    // still overlaps the visible window appears on every visible day.
    state.events.values.flatten()
        .filter { it.intersects(start, end) }
        .filter { it.isVisibleIn(CalendarView.MONTH, filterState) }
        .distinctBy { it.key }
        .forEach { instance ->
            // Walk the *visible* slice of the span: clamp to the grid so a
            // long event clipped at either grid edge only fills its in-grid
            // days.
            var day = maxOf(instance.occurrenceDate, start)
            // The walk is inclusive at both ends. Events outside the window were already filtered
            // out, so `day` never starts past `last` for a kept event.
            val last = minOf(instance.effectiveEndDate(), end)
            while (day <= last) {
                result.getOrPut(day) { mutableListOf() }.add(instance)
                // This advances one calendar day through epoch days, which rolls over month and
                // year boundaries.
                day = LocalDate.fromEpochDays(day.toEpochDays() + 1L)
            }
        }
    // Stacking order: all-day / multi-day items lead, then by time of day.
    return result.mapValues { (_, dayEvents) ->
        dayEvents.sortedWith(compareBy({ !it.readsAsAllDay() }, { it.time }))
    }
}

/**
 * True for all-day items, date-span kinds, and occurrences that end on a later
 * day than they start.
 */
private fun EventInstance.readsAsAllDay(): Boolean =
    allDay || event.kind.isDateSpan || effectiveEndDate() > occurrenceDate

/**
 * Day cell: a rounded, clickable cell with a day-number badge (accented on
 * today) and the day's event pills beneath it, ending in a "+N more" line when
 * they don't all fit. Cells outside the month render empty.
 */
@Composable
private fun PointerDayCell(
    date: LocalDate,
    inMonth: Boolean,
    isSelected: Boolean,
    state: CalendarState,
    events: List<EventInstance>,
    filterState: TagFilterState,
    slugColours: Map<String, Colour>,
    onClick: () -> Unit,
    onDoubleClick: (Rect) -> Unit,
    onEventClick: (EventInstance) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // Out-of-month days still receive their bucketed events, but nothing is drawn or clickable.
    if (!inMonth) {
        // Outside-of-month cell: an empty box with no click handling.
        Box(modifier = modifier)
        return
    }
    val isToday = date == state.today
    // Maps the cell's local bounds to a window rect on each double-click.
    val onDoubleClickInWindow = remember(onDoubleClick) {
        { _: Offset, toWindow: (Rect) -> Rect, size: IntSize -> onDoubleClick(toWindow(Rect(Offset.Zero, size.toSize()))) }
    }
    BoxWithConstraints(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) c.accentBg else Color.Transparent)
            .clickable(onClick = onClick)
            // Mouse/trackpad double-click reports the cell's window rect.
            .onMouseDoubleClickInWindow(onDoubleClickInWindow)
            // The whole day is announced as one row rather than pill by pill.
            .a11yRow(
                SpokenLabels.dayCell(date, state.today, events.size, isSelected, false),
                selected = isSelected,
            )
            .padding(start = 7.dp, top = 8.dp, end = 7.dp, bottom = 6.dp),
    ) {
        // Fit as many pills as the height below the day-number band allows,
        // one pill pitch each; when not all fit, the last slot becomes a
        // "+N more" line instead.
        val available = maxHeight - DayNumberBand
        // Every pill takes one pitch. For example, a 120 dp content height leaves 120 - 29 = 91
        // dp, and 91 / 20.5 = 4.43, which floors to 4 slots. A cell too short for the badge would
        // give a negative count, so it is clamped to 0.
        val totalFit = (available / PillPitch).toInt().coerceAtLeast(0)
        // When not every event fits, one slot goes to the "+N more" line. With 4 slots and 6
        // events, 3 pills show and "+3 more" follows. With 0 slots, no pills show, but the count
        // line still appears.
        val shownCount = when {
            // This also covers an empty day, which shows no pills and no count line.
            events.size <= totalFit -> events.size
            else -> (totalFit - 1).coerceAtLeast(0)
        }
        androidx.compose.foundation.layout.Column(
            verticalArrangement = Arrangement.spacedBy(2.5.dp),
        ) {
            // Day-number badge: 25 dp accent circle on Today, plain numeral
            // otherwise.
            Box(
                modifier = Modifier
                    .size(25.dp)
                    .clip(CircleShape)
                    .background(if (isToday) c.accent else Color.Transparent),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = date.dayOfMonth.toString(),
                    color = if (isToday) c.bg else c.text,
                    fontSize = 13.sp,
                    fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = inter,
                )
            }

            Spacer(Modifier.height(1.5.dp))

            // The pills that fit, then a "+N more" count for the rest.
            events.take(shownCount).forEach { instance ->
                val slug = slugColours[instance.id]
                val onPillClick = remember(onEventClick, instance) {
                    { onEventClick(instance) }
                }
                PointerPill(instance, date, filterState, slug, onPillClick)
            }
            if (shownCount < events.size) {
                // The count covers only the hidden events, so 6 events with 3 shown reads "+3
                // more".
                Text(
                    text = "+${events.size - shownCount} more",
                    modifier = Modifier.padding(start = 6.dp),
                    color = c.muted,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                )
            }
        }
    }
}

@Composable
private fun PointerPill(
    instance: EventInstance,
    date: LocalDate,
    filterState: TagFilterState,
    slugColour: Colour?,
    onClick: () -> Unit,
) {
    val theme = LocalCalendarThemeMode.current
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // All-day and multi-day pills get a dark stripe along the leading edge and
    // no time prefix.
    val isAllDay = instance.readsAsAllDay()
    val dimmed = !instance.matchesTagFilter(filterState)
    // Dimming takes priority over any tag colour, so a filtered-out pill always uses the fixed
    // muted fill.
    val bg = when {
        dimmed -> Color(0x2E968264)
        slugColour != null -> slugColour.asComposeColor()
        else -> resolveEventColor(instance.event, theme)
    }
    // Dimmed pills get a fixed translucent ink and never an outline. Other pills pick the ink with
    // the better contrast against their own fill.
    val text = if (dimmed) Color(0x66644832) else pillInk(bg, c.text)
    val shapeOutline =
        if (dimmed) null else pillOutline(bg, c.bg, theme)
    // There may be no peek provider, so the close call is skipped when this is null.
    val peek = LocalPointerPeek.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(PillHeight)
            .clip(RoundedCornerShape(5.dp))
            .background(bg)
            // A faint tonal shape outline keeps low-contrast fills legible
            // without changing their colour. Applied only when the fill sits
            // below the 3:1 shape floor; dimmed pills keep their own treatment.
            .then(
                if (shapeOutline != null)
                    Modifier.border(1.dp, shapeOutline, RoundedCornerShape(5.dp))
                else Modifier
            )
            // All-day marker: a translucent black 3 dp stripe along the
            // leading edge.
            .then(
                if (isAllDay) Modifier.drawBehind {
                    // The 3 dp stripe sits inside the 9 dp start inset that all-day pills get.
                    drawRect(
                        Color.Black.copy(alpha = 0.28f),
                        topLeft = Offset.Zero,
                        size = Size(3.dp.toPx(), size.height),
                    )
                } else Modifier
            )
            // Hover shows the peek; a tap closes it and then runs onClick.
            .peekOnHover(instance, date)
            .clickable(onClick = { peek?.close(instance); onClick() })
            // All-day pills get extra start inset to clear the stripe.
            .padding(start = if (isAllDay) 9.dp else 6.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Timed pills lead with a zero-padded 24h HH:MM prefix, 9 sp,
        // semibold, at 72 % of the pill ink.
        //
        // Narrow-cell rule: drop the prefix whenever showing it would squeeze
        // the name below 4 characters plus an ellipsis in the pill's room. The
        // room is measured with the text measurer against the pill's width so
        // a dense cell sheds the time first.
        val nameStyle = LocalTextStyle.current.merge(PillLineStyle).merge(
            TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = inter),
        )
        val measurer = rememberTextMeasurer()
        // The pill row as a layout: an optional time prefix leading, the name
        // truncating in whatever room remains, both centred vertically.
        val rowLayout = remember(instance, measurer, nameStyle) {
            androidx.compose.ui.layout.MeasurePolicy { measurables, constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                // The content block emits the time Text first, and only for timed pills, so the
                // name is always the last measurable. Two measurables means a prefix is present.
                val nameMeasurable = measurables.last()
                val timeMeasurable = if (measurables.size == 2) measurables.first() else null
                val gapPx = PillTimeGap.roundToPx()
                val fullName = instance.composedName
                // The minimum name is its first four letters plus an ellipsis, such as "Stan…" for
                // "Standup". A name of four letters or fewer is measured whole.
                val minWithEllipsis = if (fullName.length > MinNameLetters) {
                    fullName.take(MinNameLetters) + "…"
                } else {
                    fullName
                }
                val minNameWidth =
                    measurer.measure(minWithEllipsis, nameStyle, maxLines = 1).size.width
                // The prefix is measured even when it may be dropped. A dropped prefix is just
                // never placed, and the name then starts at x = 0.
                val timePlaceable = timeMeasurable?.measure(loose)
                // The time prefix is kept only if the name still gets its minimum width after the
                // prefix and gap. For example, with maxWidth 100 px, a 30 px prefix and a 5 px
                // gap, the name gets 65 px, which must be at least minNameWidth.
                val showTime = timePlaceable != null &&
                    constraints.maxWidth - timePlaceable.width - gapPx >= minNameWidth
                // showTime is only true when timePlaceable is non-null, so these assertions cannot
                // fail.
                val leadingWidth = if (showTime) timePlaceable!!.width + gapPx else 0
                val namePlaceable = nameMeasurable.measure(
                    loose.copy(
                        maxWidth = (constraints.maxWidth - leadingWidth).coerceAtLeast(0),
                    ),
                )
                val height = maxOf(namePlaceable.height, if (showTime) timePlaceable!!.height else 0)
                // The row is only as wide as its content, because the loose constraints allow a
                // minimum width of 0. Both children are centred on the taller of the two.
                layout(leadingWidth + namePlaceable.width, height) {
                    if (showTime) timePlaceable!!.place(0, (height - timePlaceable.height) / 2)
                    namePlaceable.place(leadingWidth, (height - namePlaceable.height) / 2)
                }
            }
        }
        androidx.compose.ui.layout.Layout(
            measurePolicy = rowLayout,
            content = {
                if (!isAllDay) {
                    // The hour and minute are zero-padded, so 9:05 renders as "09:05".
                    val timeText = "${instance.time.hour.toString().padStart(2, '0')}:" +
                        "${instance.time.minute.toString().padStart(2, '0')}"
                    // The alpha is scaled rather than replaced: opaque ink gives 0.72, and ink at
                    // 0.5 gives 0.36.
                    Text(
                        text = timeText,
                        color = text.copy(alpha = text.alpha * 0.72f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = inter,
                        maxLines = 1,
                        style = PillLineStyle,
                    )
                }
                Text(
                    text = instance.composedName,
                    color = text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = nameStyle,
                )
            },
        )
    }
}

/**
 * Pill ink: whichever of the screen text colour and white has the higher
 * contrast against the fill.
 */
private fun pillInk(fill: Color, darkInk: Color): Color =
    if (contrastRatio(darkInk, fill) > contrastRatio(Color.White, fill)) darkInk else Color.White

/**
 * Tonal outline for fills below [MinShapeContrast] against the page: the fill
 * blended toward white in dark theme, darkened in light theme. Null when the
 * fill already contrasts enough.
 */
private fun pillOutline(fill: Color, page: Color, theme: ThemeColourTransformer.Theme): Color? {
    // A ratio of exactly 3:1 counts as enough, so no outline is drawn.
    if (contrastRatio(fill, page) >= MinShapeContrast) return null
    // In dark theme the outline moves 30 % toward white. In light theme it is darkened by the same
    // factor.
    return if (theme == ThemeColourTransformer.Theme.DARK) {
        blendedWith(fill, Color.White, OutlineShift)
    } else {
        darkened(fill, OutlineShift)
    }
}
