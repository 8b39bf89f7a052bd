package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.layout.isLargeTextScale

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The transposed-Week hour ruler: hour labels that stay with their own hour as the
 * body scrolls horizontally, and a dot marking the current time on the axis.
 */
@Composable
fun TransposedTimeHeader(
    colors: CalendarColors,
    inter: FontFamily,
    // The "now" position, as hours along the axis. Null -> no marker.
    nowHour: Float? = null,
    height: Dp = HeaderHeight,
    clock: WeekClock = WeekClock.Plain,
    // The body's horizontal scroll in px, used as the visible left edge for the sticky
    // labels. Default 0 = body's at the start.
    scrolledPx: () -> Int = { 0 },
) {
    val large = isLargeTextScale()
    val hw = LocalHourWidth.current
    // A fractional axis length keeps its last partial hour in both the ruler width and the
    // mark filter.
    val axisLength = clock.axisHours.toFloat()
    val hours = ceil(axisLength).toInt()
    // The ruler spans the whole hour axis.
    Box(
        Modifier
            .width(hw * axisLength)
            .height(height)
            .helpTopic("week.ruler")
            .background(colors.bg)
            .a11yDecorative(),
    ) {
        val labelWidth: Dp = 40.dp
        val marks = labelledHourMarks(clock.marks.filter { it.first < axisLength * 60 }, hours, hourLabelStep(hw))
        marks.forEach { mark ->
            val hourOffset = hw * (mark.minute / 60f)
            // Null for the last labelled mark.
            val nextHourOffset = mark.nextMinute?.let { hw * (it / 60f) }
            // At large text the label is the bare hour number ("08:00" -> "8").
            val text = if (large) mark.label.substringBefore(':').trimStart('0')
                .ifEmpty { "0" } else mark.label
            // remember-ed offset/alpha blocks: rebuilt only when the mark's position or the
            // scroll source changes; both read the scroll at layout/draw time.
            val offsetPx: Density.() -> IntOffset = remember(hourOffset, nextHourOffset, scrolledPx) {
                { IntOffset(placement(hourOffset, nextHourOffset, labelWidth, scrolledPx).leftPx, 0) }
            }
            // The placement is computed separately here and in the offset block, each at the time
            // its own lambda runs.
            val labelAlpha: GraphicsLayerScope.() -> Unit = remember(hourOffset, nextHourOffset, scrolledPx) {
                { alpha = placement(hourOffset, nextHourOffset, labelWidth, scrolledPx).alpha }
            }
            Box(
                Modifier
                    .offset(offsetPx)
                    .graphicsLayer(labelAlpha)
                    .width(labelWidth)
                    .height(height)
                    .padding(bottom = 6.dp),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Text(
                    text = text,
                    color = colors.faint,
                    fontSize = 9.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The current time: a dot on the bottom edge of the ruler.
        nowHour?.let {
            Canvas(
                Modifier.fillMaxSize(),
                // remember-ed so the draw lambda is only rebuilt when the time or the hour
                // width changes.
                onDraw = remember(it, hw) {
                    {
                        val x = it * hw.toPx()
                        // The dot's centre sits on the bottom edge, so its lower half lies outside
                        // the Canvas bounds.
                        drawCircle(NowLineColor, radius = 4.dp.toPx(), center = Offset(x, size.height))
                    }
                },
            )
        }
    }
}

/**
 * The marks that get a label: skips minute 0 and anything past the end of the axis, keeps
 * every [step]th hour, and records for each survivor where the next survivor falls.
 *
 * @param step label every step'th hour.
 */
fun labelledHourMarks(
    marks: List<Pair<Int, String>>,
    axisHours: Int,
    step: Int = 1,
): List<HourMark> {
    // Integer hour division means step 2 keeps 2:00 and also 2:30, and drops 1:00 and 3:00.
    val kept = marks.filter { (minute, _) ->
        minute != 0 && minute < axisHours * 60 && (minute / 60) % step == 0
    }
    // nextMinute points at the next kept mark, not the next raw mark, so the push-away limit
    // ignores hours that were filtered out.
    return kept.mapIndexed { i, (minute, label) ->
        HourMark(minute, label, nextMinute = kept.getOrNull(i + 1)?.first)
    }
}

/** Places a label for the given hour offsets, converted to px with this density. */
private fun Density.placement(
    hourOffsetX: Dp,
    nextHourX: Dp?,
    labelWidth: Dp,
    scrolledPx: () -> Int,
): HourLabelPlacement = placeHourLabel(
    hourPx = hourOffsetX.roundToPx(),
    nextHourPx = nextHourX?.roundToPx(),
    labelWidthPx = labelWidth.roundToPx(),
    visibleLeftPx = scrolledPx(),
)

/**
 * Label placement in raw px: centred on its hour, held at the visible left edge until its
 * hour itself goes past that edge, kept clear of the next label, and faded by how far it
 * runs behind the visible left edge.
 */
fun placeHourLabel(
    hourPx: Int,
    nextHourPx: Int?,
    labelWidthPx: Int,
    visibleLeftPx: Int,
): HourLabelPlacement {
    // Integer division: an odd label width rounds the half down.
    val centred = hourPx - labelWidthPx / 2
    val nextLimit = pushedLeftLimit(centred, nextHourPx, labelWidthPx)
    // Clamp order: hold at the visible edge, but never right of the label's own hour or past the
    // next label's limit. Example with 40px labels and the hour at 200: centred is 180. Visible
    // edge 190 gives 190. Visible edge 250 gives 200, with 50px hidden. A next hour at 280 caps
    // left at 220.
    val left = min(max(centred, min(visibleLeftPx, hourPx)), nextLimit)
    // How far the label runs behind the visible left edge.
    val hidden = (visibleLeftPx - left).coerceAtLeast(0)
    // A label held at the visible edge has nothing hidden and stays fully opaque.
    return HourLabelPlacement(left, fadeFor(hidden, labelWidthPx))
}

/** Rightmost left edge that keeps a label one label width before the next label's centred spot. */
private fun pushedLeftLimit(centredLeft: Int, nextHourPx: Int?, labelWidthPx: Int): Int {
    // The last label has no neighbour, so nothing caps it.
    if (nextHourPx == null) return Int.MAX_VALUE
    val nextCentredLeft = nextHourPx - labelWidthPx / 2
    // The max keeps the limit at or right of this label's centred spot, so hours closer than two
    // label widths never push a label left of centre.
    return max(centredLeft, nextCentredLeft - labelWidthPx)
}

/** Fade lasts a sixth of the label's own width (>=1px so the division can never divide
 * by zero). */
private fun fadeFor(hidden: Int, labelWidthPx: Int): Float =
    (1f - hidden.toFloat() / (labelWidthPx / 6).coerceAtLeast(1)).coerceIn(0f, 1f)

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun TransposedTimeHeader_Preview() {
    // The header's colours come from this local, so the preview has to provide it.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        TransposedTimeHeader(
            colors = LocalCalendarColors.current,
            inter = FontFamily.Default,
            nowHour = 9.5f,
        )
    }
}
