package com.ralrazo.ui.components.inputs

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.compose.ui.tooling.preview.Preview
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * Generic segmented pill — a horizontally sliding thumb inside a
 * pill-shaped track that overlaps and highlights one of several text
 * labels.
 *
 *  - `320ms` thumb travel-time, no delay.
 *  - `CubicBezierEasing(.34, 1.2, .64, 1)`, which slightly overshoots.
 *  - Thin border around the thumb in [SegmentedPillColors.thumbBorderColor].
 *
 * The composable is colour-agnostic — pass the colours to use via
 * [SegmentedPillColors].
 *
 * ## Mathematical contract
 *
 * - `options.size >= 2`
 * - `selectedIndex in options.indices`
 * - `subLabels == null || subLabels.size == options.size`
 *
 * Out-of-bounds arguments fail fast — silently rendering an empty pill
 * would be a worse failure mode (caller's reading will assume some
 * segment is highlighted).
 */
@Composable
fun SegmentedPill(
    options: List<String>,
    selectedIndex: Int,
    onSelectionChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    colors: SegmentedPillColors = SegmentedPillDefaults.colors(),
    size: SegmentedPillSize = SegmentedPillSize.Regular,
    fontSize: TextUnit = 13.sp,
    /**
     * Optional secondary label rendered below the primary label inside
     * each segment (same index order as [options]). Pass `null` for the
     * single-line variant. Renders at `(fontSize * 0.8)` to read as a
     * subtle annotation.
     */
    subLabels: List<String>? = null,
    /**
     * If true, force single-line rendering per segment via
     * `Text(softWrap = false, maxLines = 1)`, shrinking the label down to
     * 70% of [fontSize] when it doesn't fit. Default false allows soft
     * wrap inside a segment when a label is wider than its share of the
     * pill.
     */
    singleLine: Boolean = false,
) {
    // These checks throw IllegalArgumentException during composition rather than drawing a pill
    // with no highlighted segment.
    require(options.size >= 2) { "SegmentedPill requires at least 2 options" }
    require(selectedIndex in options.indices) {
        "selectedIndex $selectedIndex out of bounds (size ${options.size})"
    }
    subLabels?.let { sub ->
        require(sub.size == options.size) {
            "subLabels must match options in size (${sub.size} vs ${options.size})"
        }
    }

    val verticalPadding = size.verticalPadding.dp

    // The easing's second control point has y = 1.2, so the progress briefly passes the new index
    // before settling. For example, moving from 0 to 2 can carry the thumb slightly past the last
    // slot. The clip on the outer Box bounds how far that overshoot shows.
    val thumbProgress by animateFloatAsState(
        targetValue = selectedIndex.toFloat(),
        animationSpec =
            tween(
                durationMillis = 320,
                easing = CubicBezierEasing(0.34f, 1.2f, 0.64f, 1f),
            ),
        label = "SegmentedPillThumb",
    )

    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(12.dp))
                .background(colors.trackColor)
                .padding(4.dp),
    ) {
        // matchParentSize makes this layer take the Row's measured size without affecting it, so
        // the labels alone set the pill's height. It is declared before the Row, so the thumb
        // draws underneath the labels.
        BoxWithConstraints(modifier = Modifier.matchParentSize()) {
            // maxWidth is measured inside the 4dp padding, the same width the Row splits with
            // weight(1f), so each thumb slot lines up with a label cell. For example, 300dp and 3
            // options give 100dp segments, and a progress of 1.5 offsets the thumb by 150dp.
            val segWidth = maxWidth / options.size
            Box(
                modifier =
                    Modifier
                        .offset(x = segWidth * thumbProgress)
                        .width(segWidth)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.thumbColor)
                        .border(
                            1.dp,
                            colors.thumbBorderColor,
                            RoundedCornerShape(8.dp),
                        ),
            )
        }

        Row(modifier = Modifier.fillMaxWidth()) {
            options.forEachIndexed { idx, label ->
                val active = idx == selectedIndex
                // Equal weights keep every cell at maxWidth / options.size, which the thumb offset
                // depends on. Because indication is null, no press effect is drawn, so the sliding
                // thumb is the only visual response to a tap.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onSelectionChange(idx) },
                            ).padding(horizontal = LABEL_INSET, vertical = verticalPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    // The Column centres the sub-label under a primary label that may have wrapped
                    // or shrunk.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = label,
                            color = if (active) colors.activeTextColor else colors.inactiveTextColor,
                            fontSize = fontSize,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            softWrap = !singleLine,
                            maxLines = if (singleLine) 1 else Int.MAX_VALUE,
                            autoSize =
                                if (singleLine) {
                                    // The font steps down from fontSize toward 70% of it. For
                                    // example, 13sp can shrink to 9.1sp. A label still too wide at
                                    // that size is cut to one line by maxLines.
                                    TextAutoSize.StepBased(
                                        minFontSize = fontSize * 0.7f,
                                        maxFontSize = fontSize,
                                    )
                                } else {
                                    // With no auto-size, the text keeps fontSize and wraps across
                                    // lines instead.
                                    null
                                },
                        )
                        // The sub-label uses 80% of fontSize with a line height equal to fontSize.
                        // For example, 13sp gives 10.4sp glyphs on a 13sp line.
                        subLabels?.get(idx)?.let { sub ->
                            Spacer(modifier = Modifier.height(3.dp))
                            Text(
                                text = sub,
                                // The active segment's sub-label uses the
                                // inactive text colour.
                                color =
                                    if (active) {
                                        colors.inactiveTextColor
                                    } else {
                                        colors.subLabelColor
                                    },
                                fontSize = fontSize * 0.8f,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                                lineHeight = fontSize,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Horizontal padding inside each segment around its labels.
 */
private val LABEL_INSET = 8.dp

@Composable
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
private fun SegmentedPill_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        SegmentedPill(
            options = listOf("Follow System", "Light", "Dark"),
            selectedIndex = 1,
            onSelectionChange = {},
        )
    }
}
