/*
 * Draws the marks for a clock change in the week view: a dotted floor across the cut, a thin
 * vertical rule, and a vertical text pill. The three composables work independently; each reads
 * colours from LocalCalendarColors and is positioned by Dp values from the caller. ClockCut shifts
 * its dot grid by a fraction of the scroll offset, and holds it still when reduced motion is
 * preferred. ClockWords picks the largest font size and padding that fit the row, or draws
 * nothing, and lays itself out at zero size so it adds no space to its parent.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.adaptive.prefersReducedMotion
import com.ralrazo.ui.rendering.verticalText
import kotlin.math.roundToInt

/**
 * Fraction of the scroll offset applied to the dot phase, so the floor moves slower than the
 * content; 30dp of scroll shifts the dots by 10.5dp.
 */
private const val FloorDepth = 0.35f

/** Spacing of the dots on the checker floor. */
private val DotSpacing = 11.dp
private val DotRadius = 1.1f.dp

// Timing of the hop animation.
const val HopMillis = 140
val HopEasing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

/** Width of the time-cut rule. */
val ClockLineWidth = 3.dp

/**
 * Vertical padding candidates for the pill; both are counted twice, once above and once below, in
 * the fit check.
 */
private val ClockWordsPadding = 10.dp
private val ClockWordsTightPadding = 5.dp

/** Half the footprint of the clock-words pill. */
val ClockWordsHalfWidth = 13.dp

/** Dotted floor drawn across the clock-change cut; the dots drift with scrolling unless reduced motion is preferred. */
@Composable
fun ClockCut(
    left: Dp,
    width: Dp,
    height: Dp,
    scrollOffsetDp: Dp,
) {
    val c = LocalCalendarColors.current
    val reducedMotion = prefersReducedMotion()

    Canvas(
        modifier =
            Modifier
                .offset(x = left)
                .width(width)
                .height(height)
                .helpTopic("week.clock-change")
                .clipToBounds()
                .a11yDecorative(),
    ) {
        // Fills the whole cut with the divider colour first so the dots, shades and highlight are
        // drawn over it.
        drawRect(c.divider)

        val pitch = DotSpacing.toPx()
        // Kotlin's % keeps the sign of the dividend, so the phase ranges over (-pitch, pitch);
        // with pitch 11dp and 30dp of scroll it is 10.5dp (in px).
        val phase = if (reducedMotion) 0f else (scrollOffsetDp.toPx() * FloorDepth) % pitch

        // Starts one pitch to the left so a positive phase never leaves an empty strip at the left
        // edge; clipToBounds trims the dots drawn outside.
        val cellX = phase - pitch
        val cellDotColor = c.muted.copy(alpha = 0.38f)
        var colX = cellX + pitch / 2
        // Runs one pitch past the right edge so shifted columns still reach it.
        while (colX < size.width + pitch) {
            var colY = pitch / 2
            // Rows are not shifted; only columns follow the scroll.
            while (colY < size.height) {
                drawCircle(
                    color = cellDotColor,
                    radius = DotRadius.toPx(),
                    center = Offset(colX, colY),
                )
                colY += pitch
            }
            colX += pitch
        }

        val edgeShade = 3.dp.toPx()
        val darken = Color.Black.copy(alpha = 0.30f)

        // Top shadow fading from 30% black to transparent over the first 8dp.
        drawRect(
            brush =
                Brush.verticalGradient(
                    colors = listOf(darken, Color.Transparent),
                    startY = 0f,
                    endY = 8.dp.toPx(),
                ),
            size = Size(size.width, 8.dp.toPx()),
        )
        // Left and right edge shades, each 3dp wide at 14% alpha, fading toward the middle of the
        // cut.
        drawRect(
            brush =
                Brush.horizontalGradient(
                    colors = listOf(darken.copy(alpha = 0.14f), Color.Transparent),
                    startX = 0f,
                    endX = edgeShade,
                ),
            size = Size(edgeShade, size.height),
        )
        drawRect(
            brush =
                Brush.horizontalGradient(
                    colors = listOf(Color.Transparent, darken.copy(alpha = 0.14f)),
                    startX = size.width - edgeShade,
                    endX = size.width,
                ),
            topLeft = Offset(size.width - edgeShade, 0f),
            size = Size(edgeShade, size.height),
        )

        // A 1dp line of the surface colour along the bottom edge.
        drawRect(
            color = c.surface.copy(alpha = 0.30f),
            topLeft = Offset(0f, size.height - 1.dp.toPx()),
            size = Size(size.width, 1.dp.toPx()),
        )
    }
}

/** Vertical rule marking the clock change, centred on [x]. */
@Composable
fun ClockLine(
    x: Dp,
    height: Dp,
) {
    val c = LocalCalendarColors.current

    // Offsets by half the rule width so it is centred on x; at x = 100dp the rule spans 98.5dp to
    // 101.5dp.
    Box(
        modifier =
            Modifier
                .offset(x = x - ClockLineWidth / 2)
                .width(ClockLineWidth)
                .height(height)
                .background(c.border)
                .a11yDecorative(),
    )
}

/** Vertical label for the clock change, centred on [centreX] and within the row. Nothing is drawn if no size fits. */
@Composable
fun ClockWords(
    text: String,
    centreX: Dp,
    rowHeight: Dp,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val density = LocalDensity.current
    // Used to measure the label with the same size, weight and font that the Text below draws
    // with, so the fit check matches what appears.
    val measurer = rememberTextMeasurer()
    val ambient = LocalTextStyle.current

    // Take the first (size, padding) pair whose measured text fits the row,
    // roomy padding before tight, largest size first.
    val fit =
        listOf(ClockWordsPadding, ClockWordsTightPadding)
            .flatMap { pad -> listOf(11.sp, 10.sp, 9.sp).map { it to pad } }
            .firstOrNull { (size, pad) ->
                with(density) {
                    // The horizontal width of the text plus both paddings must fit within the row
                    // height less 4dp. Six candidates are tried: 11, 10 and 9sp at 10dp padding,
                    // then again at 5dp. For a 60dp row and a 45dp-wide label at 11sp, 65dp is too
                    // tall, and so are 10sp and 9sp at 10dp padding; then 11sp at 5dp gives 55dp,
                    // which is within 56dp and is chosen.
                    measurer
                        .measure(
                            text,
                            ambient.merge(
                                TextStyle(
                                    fontSize = size,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = bodyFont,
                                ),
                            ),
                        ).size
                        .width
                        .toDp() + pad * 2 <= rowHeight - 4.dp
                }
            }
            ?: return

    val (size, pad) = fit

    Box(
        modifier =
            Modifier
                // Place the pill centred on centreX and vertically centred in the row,
                // without taking up any space itself.
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                    // Reports a zero size so siblings are not moved, then places the pill at
                    // centreX less half its width and halfway down the row; min constraints are
                    // dropped first so the pill wraps its content.
                    layout(0, 0) {
                        placeable.place(
                            ((centreX.toPx() - placeable.width / 2f)).roundToInt(),
                            ((rowHeight.toPx() - placeable.height) / 2f).roundToInt(),
                        )
                    }
                }.helpTopic("week.clock-change")
                .background(c.bg, RoundedCornerShape(10.dp))
                .border(1.dp, c.border, RoundedCornerShape(10.dp))
                .padding(horizontal = 4.dp, vertical = pad),
    ) {
        // Decorative label; keep it out of text selection.
        DisableSelection {
            // Line height is 1.2 times the font size, so 11sp gives 13.2sp.
            Text(
                text = text,
                modifier = Modifier.verticalText(-90f),
                color = c.muted,
                fontSize = size,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                textAlign = TextAlign.Center,
                lineHeight = size * 1.2f,
            )
        }
    }
}
