package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

/** Minutes of lead-in shown either side of the event and its markers. */
private const val StripMargin = 30

/** Markers whose centres are closer than this share one label. */
private val MarkerMergeGap = 56.dp

private val LabelWidth = 72.dp

/**
 * A sample event on a strip of time: [label] runs from [startMin] to [endMin] (minutes after
 * midnight), and each of [markers] sits where its alert would ring. Markers too close to tell
 * apart share a label that lists them. The strip pans sideways by drag when it holds more than
 * its width shows.
 */
@Composable
internal fun AlertStrip(
    label: String,
    startMin: Int,
    endMin: Int,
    markers: List<StripMarker>,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    val minutes = markers.map { it.minute } + listOf(startMin, endMin)
    // The bounds the strip may pan within, rounded out to whole hours.
    val panFloor = (((minutes.min() - StripMargin).floorDiv(60)) * 60).toFloat()
    val panCeiling = ((Math.floorDiv(minutes.max() + StripMargin + 59, 60)) * 60).toFloat()
    // At most six hours are shown at once; a shorter range is shown whole.
    val span = (panCeiling - panFloor).coerceAtMost(6 * 60f)
    val windowSpan = remember(panFloor, panCeiling) { mutableFloatStateOf(span) }
    // The window opens on the event rather than on the earliest marker.
    val windowStart = remember(panFloor, panCeiling) {
        mutableFloatStateOf(clampWindow(panFloor, panCeiling, startMin - span / 2f, span))
    }
    val panTarget = remember { mutableFloatStateOf(windowStart.floatValue) }
    BoxWithConstraints(
        modifier = stripCard(modifier.fillMaxWidth(), colors)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        val width = maxWidth
        val density = LocalDensity.current
        val perMinute = width / windowSpan.floatValue
        fun xOf(minute: Int): Dp = perMinute * (minute - windowStart.floatValue)
        Column(
            Modifier
                .fillMaxWidth()
                .pointerInput(panFloor, panCeiling, perMinute) {
                    detectHorizontalDragGestures { _, dragAmount ->
                        val moved = with(density) { dragAmount.toDp() } / perMinute
                        setWindow(
                            windowSpan, panFloor, panCeiling, windowStart, panTarget,
                            windowStart.floatValue - moved, windowSpan.floatValue,
                        )
                    }
                },
        ) {
            // The event itself; its name may run on past a short bar.
            Box(Modifier.fillMaxWidth().height(28.dp)) {
                Box(
                    Modifier
                        .offset(x = xOf(startMin))
                        .width((perMinute * (endMin - startMin)).coerceAtLeast(4.dp))
                        .height(28.dp)
                        .background(colors.accentBg, RoundedCornerShape(6.dp))
                        .border(1.dp, colors.accent, RoundedCornerShape(6.dp)),
                )
                Text(
                    label,
                    modifier = Modifier.offset(x = xOf(startMin) + 6.dp, y = 6.dp),
                    color = colors.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = font, maxLines = 1,
                )
            }
            // The markers, merged where they would overlap. Those outside the window are not drawn.
            val shown = markers.filter { xOf(it.minute) in 0.dp..width }
            val placed = placeMarkers(shown, ::xOf, width)
            val lines = placed.maxOfOrNull { it.lines.size } ?: 0
            Box(Modifier.fillMaxWidth().height(20.dp + 13.dp * lines).padding(top = 6.dp)) {
                shown.forEach { MarkerDot(it.look, colors, Modifier.offset(x = xOf(it.minute) - 5.dp)) }
                placed.forEach { placed ->
                    Column(Modifier.offset(x = placed.labelStart, y = 14.dp).width(placed.labelWidth)) {
                        placed.lines.forEach { line ->
                            Text(line, color = colors.muted, fontSize = 10.sp, fontFamily = font, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            // Hour marks along the bottom; the first and last are pushed inside the strip.
            Box(Modifier.fillMaxWidth().height(14.dp)) {
                axisLabels(windowStart.floatValue, windowSpan.floatValue, perMinute, width).forEach { axis ->
                    Text(
                        "%02d:00".format(Math.floorMod(axis.index, 24)),
                        modifier = Modifier.offset(x = axis.left.dp),
                        color = if (axis.pushedIn) colors.faint else colors.muted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = font,
                    )
                }
            }
        }
    }
}

/** One marker's mark, its shape telling the kind of alert. */
@Composable
private fun MarkerDot(look: MarkerLook, colors: CalendarColors, modifier: Modifier) {
    val shape = if (look == MarkerLook.SetTime) RoundedCornerShape(2.dp) else CircleShape
    val fill = when (look) {
        MarkerLook.Alarm -> colors.danger
        MarkerLook.Countdown -> Color.Transparent
        MarkerLook.Notification, MarkerLook.SetTime -> colors.accent
    }
    Box(modifier.size(10.dp).background(fill, shape).border(1.5.dp, if (look == MarkerLook.Alarm) colors.danger else colors.accent, shape))
}

/** Places each marker, folding markers closer than [MarkerMergeGap] into the label of the first. */
private fun placeMarkers(markers: List<StripMarker>, xOf: (Int) -> Dp, width: Dp): List<PlacedMarker> {
    val groups = mutableListOf<MutableList<StripMarker>>()
    markers.sortedBy { it.minute }.forEach { marker ->
        val last = groups.lastOrNull()
        if (last != null && xOf(marker.minute) - xOf(last.first().minute) < MarkerMergeGap) last += marker else groups += mutableListOf(marker)
    }
    return groups.map { group ->
        val first = group.first()
        val trueX = xOf(first.anchorMinute ?: first.minute)
        val x = xOf(first.minute)
        // The label is centred under its marker but kept inside the strip.
        val start = (x - LabelWidth / 2).coerceIn(0.dp, (width - LabelWidth).coerceAtLeast(0.dp))
        PlacedMarker(
            marker = first,
            shown = group.size,
            trueX = trueX,
            x = x,
            lines = group.map { it.offLabel },
            labelStart = start,
            labelWidth = LabelWidth,
        )
    }
}

/** The whole hours inside the window, each with where its label starts (in dp). */
private fun axisLabels(start: Float, span: Float, perMinute: Dp, width: Dp): List<AxisLabel> {
    val first = Math.floorDiv(start.toInt() + 59, 60)
    val last = Math.floorDiv((start + span).toInt(), 60)
    val labelWidth = 28f
    return (first..last).map { hour ->
        val left = (perMinute * (hour * 60 - start)).value - labelWidth / 2
        val inside = left.coerceIn(0f, (width.value - labelWidth).coerceAtLeast(0f))
        AxisLabel(index = hour, left = inside, pushedIn = inside != left)
    }
}

/** The start of a window of [span] minutes at [start], kept inside [panFloor]..[panCeiling]. */
internal fun clampWindow(panFloor: Float, panCeiling: Float, start: Float, span: Float): Float =
    start.coerceIn(panFloor, (panCeiling - span).coerceAtLeast(panFloor))

/** Shows [span] minutes from [start], kept inside the pan bounds, and aims any pan there. */
internal fun setWindow(
    windowSpan: MutableFloatState,
    panFloor: Float,
    panCeiling: Float,
    windowStart: MutableFloatState,
    panTarget: MutableFloatState,
    start: Float,
    span: Float,
) {
    windowSpan.floatValue = span
    windowStart.floatValue = clampWindow(panFloor, panCeiling, start, span)
    panTarget.floatValue = windowStart.floatValue
}
