/*
 * Draws a card that lays an outer event's inner events out as tappable blocks on a vertical time
 * track covering the outer event's window. The card sorts the inner events by time and then by
 * title, shows a header with their count and an add action, and passes the window to the track as
 * a start minute of the day and a length in minutes. The track works out one height and one
 * dp-per-minute scale, and every gridline and block uses that scale to turn minute offsets into
 * vertical offsets inside a single stacking box. The minute a gridline falls on sets how strong it
 * is drawn, and blocks too short for a label inside get a label next to them. `scheduledInners`
 * separately swaps series for placed versions taken from occurrences, matched by id.
 */
package com.ralrazo.ui.screens.base_event.inner_events

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.nested_squares
import com.ralrazo.CalendarColors
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localCalendarThemeMode
import com.ralrazo.lightSandColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import com.ralrazo.models.withTime
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.screens.base_event.totalOffsetMinutes
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Left gutter reserved for the hour labels, keeping titles out of them. */
private val TrackGutter = 52.dp

/** Base opacity of grid lines, scaled per step by [gridStepAlpha]. */
private const val HourLineAlpha = 0.6f

/**
 * Mini-timeline of an outer event's inner events laid across the outer
 * event's span; each block covers its own start to end.
 *
 * The track height is proportional to the outer duration (0.9 dp per minute),
 * clamped between 180 and 440 dp.
 *
 * @param innerEvents the inner events to draw.
 * @param outerStart the outer event's start; track offset zero.
 * @param outerDuration the outer event's length (at least 30 minutes is shown).
 * @param onAdd invoked by the card's add action.
 * @param modifier outer modifier from the caller.
 * @param onInnerClick invoked with the tapped inner event.
 */
@Composable
fun InnerEventsScheduleCard(
    innerEvents: Set<EventSeries>,
    outerStart: LocalTime,
    outerDuration: Duration,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
    onInnerClick: (EventSeries) -> Unit
) {
    val colors = localCalendarColors.current
    // Remembered with `innerEvents` as the key, so the list is sorted again only when a different
    // set arrives; two events at the same time are ordered by title.
    val events = remember(innerEvents) {
        innerEvents.sortedWith(compareBy({ it.time }, { it.title }))
    }
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(13.dp))
            .padding(14.dp)
    ) {
        // The header shows the sorted list's size, which equals the number of inner events passed
        // in.
        ScheduleCardHeader(
            count = events.size,
            onAdd = onAdd
        )

        Spacer(Modifier.height(12.dp))

        HorizontalDivider(
            color = colors.divider
        )

        Spacer(Modifier.height(14.dp))

        // The window length is kept at 30 minutes or more, so a zero or negative outer duration
        // still gives a usable track and the track's per-minute division never divides by zero.
        ScheduleTrack(
            events = events,
            windowStartMinutes = outerStart.minutesOfDay(),
            windowMinutes = outerDuration.totalOffsetMinutes().coerceAtLeast(30),
            onInnerClick = onInnerClick
        )

        Spacer(Modifier.height(12.dp))
    }
}

/** Section label with the inner event count and the card's add action. */
@Composable
private fun ScheduleCardHeader(
    count: Int,
    onAdd: () -> Unit
) {
    val colors = localCalendarColors.current
    val body = localBodyFontFamily.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.accentBg)
        ) {
            // Decorative icon with no content description; the header text beside it carries the
            // meaning.
            Icon(
                painter = painterResource(Res.drawable.nested_squares),
                contentDescription = null,
                tint = colors.accent,
                modifier = Modifier.size(18.dp)
            )
        }

        // The weight makes this text take up the free space in the row, which pushes the add
        // button to the end of the row.
        Text(
            text = "INNER EVENTS · $count",
            color = colors.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = body,
            letterSpacing = 0.8.sp,
            modifier = Modifier.weight(1f)
        )

        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(colors.accentBg)
                .clickable(onClick = onAdd)
                .padding(horizontal = 13.dp, vertical = 7.dp)
        ) {
            Text(
                text = "+ Add",
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = body
            )
        }
    }
}

/**
 * Stacks the gridlines first and the blocks after them in one box, so blocks are drawn over the
 * lines; each child places itself by its own offset from the top of the track.
 */
@Composable
private fun ScheduleTrack(
    events: List<EventSeries>,
    windowStartMinutes: Int,
    windowMinutes: Int,
    onInnerClick: (EventSeries) -> Unit
) {
    // Height proportional to the window, clamped to 180–440 dp.
    val trackHeight = (windowMinutes * 0.9f).dp.coerceIn(180.dp, 440.dp)
    // Worked example: a 60-minute window gives 54 dp, which is raised to 180 dp, so 3 dp per
    // minute. A 600-minute window gives 540 dp, capped at 440 dp, so about 0.73 dp per minute.
    val dpPerMinute = trackHeight / windowMinutes

    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .fillMaxWidth()
            .height(trackHeight)
    ) {
        ScheduleGridlines(
            windowStartMinutes = windowStartMinutes,
            windowMinutes = windowMinutes,
            dpPerMinute = dpPerMinute
        )

        events.forEach { inner ->
            ScheduleBlock(
                inner = inner,
                windowStartMinutes = windowStartMinutes,
                windowMinutes = windowMinutes,
                dpPerMinute = dpPerMinute,
                onInnerClick = onInnerClick
            )
        }
    }
}

/** Coarsest grid step (60, 30, 15 or 5 minutes) that [minuteOfDay] falls on. */
private fun gridStepMinutes(minuteOfDay: Int): Int = when {
    // Examples: minute 600 (10:00) gives 60, 630 gives 30, 615 gives 15 and 605 gives 5. The
    // checks run from coarsest to finest, so an hour mark is never also treated as a half hour.
    minuteOfDay % 60 == 0 -> 60
    minuteOfDay % 30 == 0 -> 30
    minuteOfDay % 15 == 0 -> 15
    else -> 5
}

/** Relative opacity per grid step: hour lines strongest, 5-minute lines faintest. */
private fun gridStepAlpha(stepMinutes: Int): Float = when (stepMinutes) {
    // Combined with `HourLineAlpha`, the final opacities are 0.6 for hour lines, 0.45 for half
    // hours, 0.3 for quarter hours and 0.15 for 5-minute lines.
    60 -> 1f
    30 -> 0.75f
    15 -> 0.5f
    else -> 0.25f
}

/** Hour lines always show; finer steps only when their spacing reaches a
 *  minimum gap at the current scale. */
private fun gridStepDenseEnough(stepMinutes: Int, dpPerMinute: Dp): Boolean =
    if (stepMinutes == 60) true else {
        val minGap = when (stepMinutes) {
            30 -> 12.dp
            15 -> 10.dp
            else -> 8.dp
        }
        // At 3 dp per minute: 30 × 3 = 90, 15 × 3 = 45 and 5 × 3 = 15 all reach their gaps, so
        // every step is drawn. At 0.73 dp per minute, 5-minute lines (about 3.7 dp) are left out
        // while quarter hours (about 11 dp) stay.
        dpPerMinute * stepMinutes >= minGap
    }

/** Draws a line on each 5-minute mark of the window whose step is dense enough. */
@Composable
private fun ScheduleGridlines(
    windowStartMinutes: Int,
    windowMinutes: Int,
    dpPerMinute: Dp
) {
    // Rounds the window start up to the next multiple of 5: 602 becomes 605, and 600 stays 600.
    val first = ((windowStartMinutes + 4) / 5) * 5
    // The end is inclusive, so a line is drawn at the window's end. For a window that crosses
    // midnight this can go past 1440; the hour label wraps it with a modulo of 24.
    val last = windowStartMinutes + windowMinutes
    var minuteOfDay = first
    while (minuteOfDay <= last) {
        val step = gridStepMinutes(minuteOfDay)
        if (gridStepDenseEnough(step, dpPerMinute)) {
            // The y offset is measured from the window start, not from midnight, so the first mark
            // of a window starting at 9:00 sits at 0 dp.
            ScheduleGridline(
                minuteOfDay = minuteOfDay,
                stepMinutes = step,
                y = dpPerMinute * (minuteOfDay - windowStartMinutes)
            )
        }
        minuteOfDay += 5
    }
}

/**
 * Draws one gridline. Hour lines also draw a label and start after that label's measured width;
 * all other steps are offset the same way but carry no label.
 */
@Composable
private fun ScheduleGridline(
    minuteOfDay: Int,
    stepMinutes: Int,
    y: Dp
) {
    val colors = localCalendarColors.current
    val lineAlpha = HourLineAlpha * gridStepAlpha(stepMinutes)
    val lineColor = colors.divider.copy(alpha = lineAlpha)
    // Measured width of the hour label, so the line starts after it.
    var labelWidth by remember { mutableStateOf(0.dp) }
    when {
        // On the first composition `labelWidth` is still 0, so the line starts 4 dp in. Once
        // `onSizeChanged` reports the label's width, the state changes and the line is recomposed
        // to start after the label.
        stepMinutes == 60 -> {
            val density = LocalDensity.current
            // Remembered against the density so the same lambda is passed on every recomposition.
            // `HourLabel` keys its own remembered adapter on this lambda.
            val onLabelMeasured = remember(density) {
                { widthPx: Int -> labelWidth = with(density) { widthPx.toDp() } }
            }
            // Hours are shown modulo 24 and not zero-padded: minute 1500 gives "1:00", and minute
            // 540 gives "9:00".
            HourLabel(
                text = "${(minuteOfDay / 60) % 24}:00",
                y = y,
                onWidthMeasured = onLabelMeasured
            )
            HorizontalDivider(
                color = lineColor,
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = y)
                    .padding(start = labelWidth + 4.dp)
            )
        }
        stepMinutes >= 15 -> {
            // Half-hour and quarter-hour lines span the full width.
            HorizontalDivider(
                color = lineColor,
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = y)
            )
        }
        else -> HorizontalDivider(
            color = lineColor,
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = y)
                .padding(start = labelWidth + 8.dp)
        )
    }
}

/**
 * Hour text whose box is 16 dp high and starts 8 dp above `y`, so the text is centred on the
 * gridline. The box reports its measured width in pixels to the caller.
 */
@Composable
private fun HourLabel(
    text: String,
    y: Dp,
    onWidthMeasured: (Int) -> Unit
) {
    val colors = localCalendarColors.current
    val body = localBodyFontFamily.current
    // Turns the `IntSize` from `onSizeChanged` into just the width, for the caller's callback.
    val onMeasured = remember(onWidthMeasured) {
        { size: IntSize -> onWidthMeasured(size.width) }
    }
    Box(
        contentAlignment = Alignment.CenterStart,
        modifier = Modifier
            .offset(y = y - 8.dp)
            .height(16.dp)
            .onSizeChanged(onMeasured)
    ) {
        Text(
            text = text,
            color = colors.faint,
            fontSize = 10.sp,
            lineHeight = 11.sp,
            fontFamily = body
        )
    }
}

/**
 * Draws one inner event as a block. It places the block by start offset and length in the window,
 * tints it with the event's colour, and puts a label either inside the block or beside it.
 */
@Composable
private fun ScheduleBlock(
    inner: EventSeries,
    windowStartMinutes: Int,
    windowMinutes: Int,
    dpPerMinute: Dp,
    onInnerClick: (EventSeries) -> Unit
) {
    val colors = localCalendarColors.current
    val mode = localCalendarThemeMode.current
    // Worked example: the window starts at 23:00 (1380) and runs 180 minutes. An event at 0:30
    // gives −1350, and −1350 + 1440 = 90 ≤ 180, so it lands at offset 90. An event at 22:30 gives
    // −30, and 1410 > 180, so it stays at −30.
    val rawOffset = inner.time.minutesOfDay() - windowStartMinutes
    // A time after midnight inside a window that crosses midnight is moved forward one day.
    val offset = if (rawOffset < 0 && rawOffset + 24 * 60 <= windowMinutes) rawOffset + 24 * 60 else rawOffset
    // The start is clamped into the window, so an event starting before the window sits at the top
    // and one starting after it sits at the bottom edge.
    val startMinutes = offset.coerceIn(0, windowMinutes)
    // Cut by any part before the window's start, trimmed so the block ends at the window's end,
    // and kept at one minute or more.
    val durationMinutes = (inner.duration.totalOffsetMinutes() + offset.coerceAtMost(0))
        .coerceAtMost(windowMinutes - startMinutes)
        .coerceAtLeast(1)
    // Continuing the example, at 3 dp per minute an event at offset −30 lasting 60 minutes keeps
    // 30 minutes. Its start is 0, so it is drawn at 0 dp with a height of 90 dp.
    val top = dpPerMinute * startMinutes
    // The 6 dp floor keeps very short blocks visible: one minute at 0.73 dp per minute would
    // otherwise be under 1 dp.
    val height = (dpPerMinute * durationMinutes).coerceAtLeast(6.dp)

    // The event's colour is picked for the current theme mode. The full colour is used for the
    // stripe, and a 20% blend with the surface is used for the background.
    val accent = inner.eventColour.colourForTheme(mode).asComposeColor()
    // The end time comes from adding the duration and keeping only the time of day, so 9:00 plus
    // 15 minutes reads "9:00 – 9:15", and a range past midnight shows the next day's clock time.
    val range = "${formatShortTime(inner.time)} – " +
        formatShortTime(inner.time.plusDuration(inner.duration).time)
    // Passing `null` as the indication turns off the press highlight. The interaction source is
    // remembered so it lives across recompositions.
    val interaction = remember { MutableInteractionSource() }
    // Keyed on both the callback and the event, so the block and the label beside it share one
    // lambda that always reports the current event.
    val tap = remember(onInnerClick, inner) { { onInnerClick(inner) } }

    // Tall enough blocks carry a two-line label inside; shorter ones get a
    // single-line label centred on the block instead.
    val showLabel = height >= 36.dp

    // The start padding comes before `fillMaxWidth`, so the block fills the width to the right of
    // the hour-label gutter, less 4 dp at the end.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .padding(start = TrackGutter, end = 4.dp)
            .fillMaxWidth()
            .offset(y = top)
            .height(height)
            .clip(RoundedCornerShape(8.dp))
            .background(lerp(colors.surface, accent, 0.2f))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = tap
            )
    ) {
        // Leading stripe: identity colour at full strength.
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(accent)
        )

        // At 3 dp per minute, a 12-minute block (36 dp) is the shortest that still gets the
        // two-line label inside it.
        if (showLabel) {
            BlockLabel(
                title = inner.title,
                timesLabel = range
            )
        }
    }

    // The label beside the block is a sibling in the track box, not a child of the block, so it is
    // not clipped to the block's small height; tapping it runs the same action as tapping the
    // block.
    if (!showLabel) {
        SliverLabel(
            title = inner.title,
            timesLabel = range,
            centreY = top + height / 2,
            onClick = tap
        )
    }
}

/**
 * Title and time range stacked in the block's full height and centred vertically. The 13 dp start
 * padding clears the 4 dp stripe.
 */
@Composable
private fun BlockLabel(
    title: String,
    timesLabel: String
) {
    val colors = localCalendarColors.current
    val body = localBodyFontFamily.current
    Column(
        verticalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxHeight()
            .padding(start = 13.dp, end = 8.dp)
    ) {
        Text(
            text = title,
            color = colors.text,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = timesLabel,
            color = colors.muted,
            fontSize = 10.5.sp,
            lineHeight = 12.sp,
            fontFamily = body
        )
    }
}

/** One line for blocks too short to hold a two-line label: the title in
 *  bold, then " · " and the time range. */
@Composable
private fun SliverLabel(
    title: String,
    timesLabel: String,
    centreY: Dp,
    onClick: () -> Unit
) {
    val colors = localCalendarColors.current
    val body = localBodyFontFamily.current
    val interaction = remember { MutableInteractionSource() }
    // The extra 14 dp moves the label past the gutter and the block's stripe, so it lines up near
    // where a label inside a block would start.
    Box(
        contentAlignment = Alignment.CenterStart,
        modifier = Modifier
            .padding(start = TrackGutter + 14.dp)
            .centredVerticallyAt(centreY)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick
            )
    ) {
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(title)
                }
                append(" · $timesLabel")
            },
            color = colors.text,
            fontSize = 11.sp,
            fontFamily = body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Places the content (measured with no minimum height) so that its vertical
 *  centre sits at [centreY]. */
private fun Modifier.centredVerticallyAt(centreY: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minHeight = 0))
    // The layout reports the content's own size but places it shifted up by half its height. For
    // example, with a centre of 30 px and content 14 px high, it is placed at y = 23.
    layout(width = placeable.width, height = placeable.height) {
        placeable.place(x = 0, y = centreY.roundToPx() - placeable.height / 2)
    }
}

/**
 * For example, 9:45 gives 585. Seconds are ignored.
 */
private fun LocalTime.minutesOfDay(): Int = hour * 60 + minute

/**
 * The hour is not padded and the minute is padded to two digits: 9:05 gives "9:05".
 */
private fun formatShortTime(time: LocalTime): String =
    "${time.hour}:${time.minute.toString().padStart(2, '0')}"

/**
 * Preview of a 60-minute window from 9:00, which gives a 180 dp track at 3 dp per minute. Both
 * 15-minute events are 45 dp high, so their labels sit inside their blocks.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun InnerEventsScheduleCard_Preview() {
    val colour = Colour.fromHex("#A9BBF0")!!
    val identity = ColourLightDark(colour, colour)
    val day = LocalDate(2026, 8, 9)
    val intro = EventSeries(
        id = "1",
        title = "Intro",
        eventColour = identity,
        startAnchor = DateTimeAnchor.floating(day, LocalTime(9, 0)),
        endAnchor = DateTimeAnchor.floating(day, LocalTime(9, 15)),
        startDate = day,
        duration = Duration(minutes = 15)
    )
    // A second event with its own id and title, moved to 9:45, so its block starts 135 dp down the
    // track.
    val wrapUp = intro.copy(id = "2", title = "Wrap Up").withTime(LocalTime(9, 45))
    // Only the colour scheme is provided here; all other locals keep their defaults.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        InnerEventsScheduleCard(
            innerEvents = setOf(intro, wrapUp),
            outerStart = LocalTime(9, 0),
            outerDuration = Duration(hours = 1),
            onAdd = {},
            onInnerClick = {}
        )
    }
}

/** Swaps each inner series for the placed one from [occurrence] with the same
 *  id, when there is one. */
fun scheduledInners(
    series: Set<EventSeries>,
    occurrence: Set<EventInstance>
): Set<EventSeries> {
    // If several occurrences carry the same event id, the last one in iteration order wins.
    val placed = occurrence.associate { it.event.id to it.event }
    // `LinkedHashSet` keeps the input series in their order, and a series with no placed match is
    // kept unchanged. Because the result is a set, replacements that turn out equal are merged, so
    // the result can be smaller than the input.
    return series.mapTo(LinkedHashSet()) { inner -> placed[inner.id] ?: inner }
}
