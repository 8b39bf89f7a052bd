package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.background.SyncFrequency
import com.ralrazo.background.SyncHandle
import com.ralrazo.background.SyncHours
import com.ralrazo.background.clockLabel
import com.ralrazo.background.diagramDescription
import com.ralrazo.ui.screens.stripCard

import kotlin.math.abs

import org.jetbrains.compose.ui.tooling.preview.Preview

/** Height of the whole diagram canvas. */
private val DiagramHeight = 66.dp

/** The sync-hours band. */
private val BandTop = 16.dp
private val BandHeight = 26.dp

/** The 24-hour axis line — and where the stems land on it. */
private val AxisY = 36.dp

/** Where stems start; they run down to the axis. */
private val StemTop = 22.dp

private val HandleTop = 12.dp
private val HandleHeight = 34.dp
private val HandleWidth = 5.2.dp

private val PillWidth = 44.dp
private val PillHeight = 18.dp
/**
 * Negative, so the pill rises 6 dp above the canvas top.
 */
private val PillTop = (-6).dp

private val CaptionBaseline = 10.dp

/** The hour labels row sits clear of everything above the axis. */
private val HourBaseline = 60.dp

/** How far from a handle a touch still grabs it. */
private val HandleReach = 18.dp

/**
 * 24 marks the right edge of the day, so both ends get a label.
 */
private val HourMarks = listOf(0, 6, 12, 18, 24)

/** Who keeps their label when two nearly meet: the day's edges outrank 6 and 18. */
private val LabelPriority = listOf(0, 24, 12, 6, 18)

/** Colors, text measurer and text styles the diagram draws with. */
private class DiagramPaint(
    val colors: CalendarColors,
    val measurer: TextMeasurer,
    val hour: TextStyle,
    val caption: TextStyle,
    val pill: TextStyle,
)

/** The day as a strip: sync hours band, sync times as stems, and handles to drag the hours when editable. */
@Composable
fun SyncDayDiagram(
    setting: BackgroundSyncSetting,
    modifier: Modifier = Modifier,
    onHoursChange: ((SyncHours) -> Unit)? = null,
) {
    val paint = rememberDiagramPaint()
    var dragging by remember { mutableStateOf<SyncHandle?>(null) }
    // Read through state because pointerInput(Unit) never restarts; the gesture lambdas would
    // otherwise keep the hours and callback from the first composition.
    val hours by rememberUpdatedState(setting.hours)
    val change by rememberUpdatedState(onHoursChange)
    // Handles and dragging need both a callback and a background frequency; without either the
    // diagram is display only.
    val draggable = onHoursChange != null && setting.frequency.runsInBackground
    val gestures = if (draggable) {
        Modifier.dragSyncHours(
            hours = { hours },
            onHold = { dragging = it },
            onChange = { change?.invoke(it) },
        )
    } else {
        Modifier
    }
    Canvas(
        modifier.fillMaxWidth()
            .height(DiagramHeight)
            .semantics { contentDescription = setting.diagramDescription() }
            .then(gestures),
    ) {
        // Draw order sets layering: band, then axis and stems over it, then handles, pill, caption
        // and labels on top.
        if (setting.frequency.runsInBackground) drawBand(setting.hours, paint)
        drawAxis(paint)
        drawStems(setting.syncTimes(), paint)
        if (draggable) {
            SyncHandle.entries.forEach { drawHandle(it.minuteIn(setting.hours), paint) }
        }
        dragging?.let { drawDragPill(it.minuteIn(setting.hours), paint) }
        // The caption is hidden while dragging because the pill takes its place above the band.
        if (setting.frequency.runsInBackground && dragging == null) drawBandCaption(setting.hours, paint)
        drawHourLabels(paint)
    }
}

/** The diagram inside a strip card. */
@Composable
fun SyncDayDiagramCard(
    setting: BackgroundSyncSetting,
    onHoursChange: (SyncHours) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        stripCard(modifier.fillMaxWidth(), LocalCalendarColors.current)
            .padding(start = 11.dp, top = 9.dp, end = 11.dp, bottom = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SyncDayDiagram(setting, onHoursChange = onHoursChange)
    }
}

/** Remembered while the colors and base text style stay the same. */
@Composable
private fun rememberDiagramPaint(): DiagramPaint {
    val colors = LocalCalendarColors.current
    val measurer = rememberTextMeasurer()
    val base = LocalTextStyle.current.merge(TextStyle(fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current))
    // The measurer is not a key because rememberTextMeasurer already keeps it across
    // recompositions.
    return remember(colors, base) {
        DiagramPaint(
            colors = colors,
            measurer = measurer,
            hour = base.merge(TextStyle(color = colors.faint, fontSize = 10.sp, letterSpacing = 0.5.sp)),
            caption = base.merge(TextStyle(color = colors.accent, fontSize = 10.sp, letterSpacing = 0.8.sp)),
            pill = base.merge(TextStyle(color = colors.bg, fontSize = 10.5.sp, letterSpacing = 0.4.sp)),
        )
    }
}

/**
 * Linear scale over 1440 minutes, e.g. minute 360 on a 720 px canvas lands at x = 180.
 */
private fun DrawScope.xOf(minuteIntoDay: Int): Float = minuteIntoDay / 1440f * size.width

/** The region sync may run inside, reaching each edge at its clock time. */
private fun DrawScope.drawBand(hours: SyncHours, paint: DiagramPaint) {
    val left = xOf(hours.from)
    drawRoundRect(
        color = paint.colors.accentBg,
        topLeft = Offset(left, BandTop.toPx()),
        size = Size(xOf(hours.until) - left, BandHeight.toPx()),
        cornerRadius = CornerRadius(6.dp.toPx()),
    )
}

/** The 24-hour axis itself — full width. Stems end on it. */
private fun DrawScope.drawAxis(paint: DiagramPaint) {
    drawLine(
        color = paint.colors.divider,
        start = Offset(0f, AxisY.toPx()),
        end = Offset(size.width, AxisY.toPx()),
        strokeWidth = 2.dp.toPx(),
    )
}

private fun DrawScope.drawStems(times: List<Int>, paint: DiagramPaint) {
    for (minute in times) {
        val x = xOf(minute)
        drawLine(
            color = paint.colors.accent,
            start = Offset(x, StemTop.toPx()),
            end = Offset(x, AxisY.toPx()),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/** Capsule in the text color, outlined in the surface color so it parts the band and the axis. */
private fun DrawScope.drawHandle(minuteIntoDay: Int, paint: DiagramPaint) {
    val topLeft = Offset(xOf(minuteIntoDay) - HandleWidth.toPx() / 2f, HandleTop.toPx())
    val size = Size(HandleWidth.toPx(), HandleHeight.toPx())
    val radius = CornerRadius(HandleWidth.toPx() / 2f)
    drawRoundRect(color = paint.colors.text, topLeft = topLeft, size = size, cornerRadius = radius)
    // The outline is drawn after the fill so it sits on top and separates the handle from the band
    // and axis.
    drawRoundRect(color = paint.colors.surface, topLeft = topLeft, size = size, cornerRadius = radius, style = Stroke(width = 2.dp.toPx()))
}

/** Shown only for the handle being moved. */
private fun DrawScope.drawDragPill(minuteIntoDay: Int, paint: DiagramPaint) {
    val pillW = PillWidth.toPx()
    // Keeps the pill inside the canvas horizontally; coerceAtLeast(0f) stops the upper bound from
    // falling below zero on a canvas narrower than the pill, which would make coerceIn throw.
    val left = (xOf(minuteIntoDay) - pillW / 2f).coerceIn(0f, (size.width - pillW).coerceAtLeast(0f))
    drawRoundRect(color = paint.colors.text, topLeft = Offset(left, PillTop.toPx()), size = Size(pillW, PillHeight.toPx()), cornerRadius = CornerRadius(PillHeight.toPx() / 2f))
    val label = paint.measurer.measure(clockLabel(minuteIntoDay), paint.pill)
    drawText(label, topLeft = Offset(left + (pillW - label.size.width) / 2f, PillTop.toPx() + (PillHeight.toPx() - label.size.height) / 2f))
}

/** SYNC HOURS above the band's start. Idle only — the pill owns that spot while dragging. */
private fun DrawScope.drawBandCaption(hours: SyncHours, paint: DiagramPaint) {
    val caption = paint.measurer.measure("SYNC HOURS", paint.caption)
    // Only the right edge needs clamping, since the band start is never left of x = 0 for a
    // non-negative minute.
    val left = xOf(hours.from).coerceAtMost((size.width - caption.size.width).coerceAtLeast(0f))
    drawText(caption, topLeft = Offset(left, CaptionBaseline.toPx() - caption.firstBaseline))
}

/** Labels centered on their hour and kept inside the canvas; those that would overlap a higher-priority one are dropped. */
private fun DrawScope.drawHourLabels(paint: DiagramPaint) {
    val placed = HourMarks.associateWith { hour ->
        val label = paint.measurer.measure("${hour.toString().padStart(2, '0')}:00", paint.hour)
        // Edge labels shift inward, so 00:00 starts at 0 and 24:00 ends at the canvas width
        // instead of being half cut off.
        val left = (xOf(hour * 60) - label.size.width / 2).coerceIn(0f, (size.width - label.size.width).coerceAtLeast(0f))
        label to left
    }
    val spans = placed.mapValues { (_, pair) -> pair.second..(pair.second + pair.first.size.width) }
    for (hour in fittingHourMarks(spans, 4.dp.toPx())) {
        val (label, left) = placed.getValue(hour)
        drawText(label, topLeft = Offset(left, HourBaseline.toPx() - label.firstBaseline))
    }
}

/** Hours kept in [LabelPriority] order when at least [gap] clear of every label already kept, sorted by hour. */
fun fittingHourMarks(spans: Map<Int, ClosedFloatingPointRange<Float>>, gap: Float): List<Int> {
    val kept = mutableListOf<Int>()
    // Priority order decides conflicts: on a narrow canvas where 00:00 and 06:00 crowd each other,
    // 00:00 is kept and 06:00 dropped.
    for (hour in LabelPriority.filter { it in spans }) {
        val span = spans.getValue(hour)
        val clear = kept.all { other ->
            val otherSpan = spans.getValue(other)
            // Two spans fit only when separated by at least gap on one side; spans closer than gap
            // count as overlapping.
            span.endInclusive + gap <= otherSpan.start || otherSpan.endInclusive + gap <= span.start
        }
        if (clear) kept.add(hour)
    }
    // Returned by hour regardless of the order they were kept in.
    return kept.sorted()
}

/** Grabs the handle within [HandleReach] of the touch and reports the hours while it is dragged. */
private fun Modifier.dragSyncHours(
    hours: () -> SyncHours,
    onHold: (SyncHandle?) -> Unit,
    onChange: (SyncHours) -> Unit,
): Modifier = pointerInput(Unit) {
    // Maps a touch x to minutes into the day, e.g. x = 180 on a 360 px canvas gives 720 (12:00).
    fun minuteAt(x: Float): Int = (x / size.width * 1440).toInt()
    awaitEachGesture {
        val down = awaitFirstDown()
        // Handle positions are measured against the hours as they stood at touch-down.
        val current = hours()
        fun reach(handle: SyncHandle) = abs(handle.minuteIn(current) / 1440f * size.width - down.position.x)
        // The nearest handle within reach wins; with none in reach the gesture ends without
        // consuming the touch.
        val handle = SyncHandle.entries
            .filter { reach(it) <= HandleReach.toPx() }
            .minByOrNull { reach(it) }
            ?: return@awaitEachGesture
        down.consume()
        onHold(handle)
        try {
            drag(down.id) { change ->
                change.consume()
                val minute = minuteAt(change.position.x)
                // Re-read on every move, since each onChange may already have updated the hours;
                // only the dragged edge is replaced.
                val latest = hours()
                onChange(
                    if (handle == SyncHandle.From) SyncHours(minute, latest.until) else SyncHours(latest.from, minute)
                )
            }
        } finally {
            onHold(null)
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun SyncDayDiagram_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        SyncDayDiagram(BackgroundSyncSetting.default.copy(frequency = SyncFrequency.default, hours = SyncHours(7 * 60, 22 * 60)))
    }
}
