package com.ralrazo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize

import kotlin.math.absoluteValue
import kotlin.math.roundToInt

private val PointerViewOrder = listOf(
    CalendarViewMode.Year,
    CalendarViewMode.Month,
    CalendarViewMode.Week,
    CalendarViewMode.Day,
)

/**
 * MONTH | WEEK | DAY segmented selector built on the shared [SegmentedPill].
 * Maps the selected index to a [CalendarViewMode].
 */
@Composable
fun CalendarViewSwitch(state: CalendarState, modifier: Modifier = Modifier) {
    val labels = listOf("MONTH", "WEEK", "DAY")
    // Year has no segment in this selector, so it is shown as the first one.
    val selectedIndex = if (state.calendarViewMode == CalendarViewMode.Year) {
        0
    } else {
        state.calendarViewMode.ordinal
    }
    SegmentedPill(
        options = labels,
        selectedIndex = selectedIndex,
        onSelectionChange = { index ->
            state.calendarViewMode = when (index) {
                1 -> CalendarViewMode.Week
                2 -> CalendarViewMode.Day
                else -> CalendarViewMode.Month
            }
        },
        modifier = modifier.fillMaxWidth(),
        size = SegmentedPillSize.Compact,
    )
}

private val SegmentSidePadding = 17.dp // horizontal padding on each side of the widest label

// Motion curve for the sliding thumb; the cubic-bezier (0.34, 1.2, 0.64, 1) overshoots the
// target slightly and settles back.
private val ViewSwitchThumbSpec = tween<Float>(
    durationMillis = 320,
    easing = CubicBezierEasing(0.34f, 1.2f, 0.64f, 1f),
)

/** Pointer view switch over YEAR | MONTH | WEEK | DAY — a raised sliding-thumb pill. */
@Composable
fun PointerCalendarViewSwitch(state: CalendarState, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val modes = PointerViewOrder
    val activeIndex = modes.indexOf(state.calendarViewMode)
    val target = activeIndex.toFloat()
    // Visual thumb position (0f..3f), animated; restored from the state when one was stored.
    val thumbPos = remember { Animatable(state.viewSwitchThumb.let { if (it.isNaN()) target else it }) }
    // Animate to the active index and persist the visual position while it moves.
    LaunchedEffect(target) {
        // The position is written back on every frame, so a recreated switch resumes from where
        // the thumb was mid-motion.
        thumbPos.animateTo(target, ViewSwitchThumbSpec) { state.viewSwitchThumb = value }
    }
    val trackShape = RoundedCornerShape(10.dp)
    val thumbShape = RoundedCornerShape(7.dp)
    val layoutModifier = modifier
        .clip(trackShape)
        .background(colors.surface2)
        .border(1.dp, colors.border, trackShape)
        .padding(3.dp)
    // The first child is the thumb, the rest are the labels. Every segment gets the widest label's
    // natural width plus side padding, shrunk to fit a bounded max width or grown to fill a min
    // width. The thumb is placed under the labels at the animated position.
    val viewSwitchLayoutPolicy = remember(thumbPos) { object : MeasurePolicy {
        override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
            val thumb = measurables.first()
            val labels = measurables.drop(1)
            val gap = 2.dp.roundToPx() // space between segments
            // For example, with a widest label of 40 px and 17dp of padding per side at density 1,
            // this is 40 + 34 = 74.
            val natural = labels.maxOf { it.maxIntrinsicWidth(constraints.maxHeight) } + 2 * SegmentSidePadding.roundToPx()
            // Shares a total width among the segments after removing the gaps. For a total of 300,
            // a gap of 2 and four labels, this gives (300 - 6) / 4 = 73. Integer division can
            // leave the row up to labels.size - 1 px short of the total.
            val stepFor = { total: Int -> (total - gap * (labels.size - 1)) / labels.size }
            val segmentWidth = when {
                // The natural width is kept when the width is unbounded or when it fits, and is
                // widened to fill a min width. Otherwise it shrinks to the max width, clamped at 0
                // for the case where the gaps alone exceed that width.
                !constraints.hasBoundedWidth || natural <= stepFor(constraints.maxWidth) ->
                    if (constraints.minWidth > 0) maxOf(natural, stepFor(constraints.minWidth)) else natural
                else -> stepFor(constraints.maxWidth).coerceAtLeast(0)
            }
            val placedLabels = labels.map { it.measure(Constraints.fixed(segmentWidth, it.minIntrinsicHeight(segmentWidth))) }
            val height = placedLabels.maxOf { it.height }
            // The thumb is exactly one segment wide and as tall as the tallest label.
            val placedThumb = thumb.measure(Constraints.fixed(segmentWidth, height))
            // Converts a fractional segment position to pixels. With a segment width of 73, a gap
            // of 2 and a position of 1.5, the offset is 75 * 1.5 = 112.5, which rounds to 113.
            val offsetFor = { pos: Float -> ((segmentWidth + gap) * pos).roundToInt() }
            return layout(segmentWidth * labels.size + gap * (labels.size - 1), height) {
                // The thumb is placed before the labels so it draws beneath them. Reading
                // thumbPos.value here, inside the placement block, means each animation frame only
                // re-places children rather than re-measuring them.
                placedThumb.place(offsetFor(thumbPos.value), 0)
                placedLabels.forEachIndexed { i, p -> p.place(offsetFor(i.toFloat()), 0) }
            }
        }
    } }
    Layout(modifier = layoutModifier, measurePolicy = viewSwitchLayoutPolicy, content = {
        // The thumb — always laid down FIRST.
        Box(
            modifier = Modifier
                .shadow(elevation = 1.dp, shape = thumbShape)
                .clip(thumbShape)
                .background(colors.surface),
        )
        // One clipped, clickable, padded segment per mode; its label color fades from accent to
        // muted with the distance from the thumb.
        modes.forEach { mode ->
            val distance = (thumbPos.value - modes.indexOf(mode)).absoluteValue.coerceAtMost(1f)
            val segmentModifier = Modifier
                .clip(thumbShape)
                .clickable { state.calendarViewMode = mode }
                .a11yLabel("${mode.name} View", Role.Tab, selected = state.calendarViewMode == mode)
                .padding(vertical = 7.dp)
            Box(modifier = segmentModifier, contentAlignment = Alignment.Center) {
                Text(
                    text = mode.name.uppercase(),
                    color = lerp(colors.accent, colors.muted, distance),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    letterSpacing = 0.7.sp,
                    maxLines = 1,
                )
            }
        }
    })
}
