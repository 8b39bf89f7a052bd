package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.util.asAccentOn
import com.ralrazo.ui.util.readableOn
import kotlin.math.min

/**
 * Shared with DayDiscMeasurePolicy so the badge lands on the drawn disc edge. It must also cover
 * the occurrence ring's outward reach of 2 + 1.5 = 3.5 dp, or that ring spills past the cell
 * bounds.
 */
val DayDiscInset = 4.dp

private val TodayRingGap = 2.dp

private val TodayRingWidth = 2.dp

private val WasRingWidth = 1.5.dp

private val OccurrenceRingGap = 2.dp

private val OccurrenceRingWidth = 1.5.dp

private val BadgeSize = 14.dp

/**
 * Roughly 1/√2, the cosine of 45°. Shifting by radius times this on both axes puts the badge
 * centre on the disc edge along the upper-right diagonal.
 */
internal const val BadgeEdgeFraction = 0.7071f

@Composable
fun DayDisc(
    text: String,
    colors: CalendarColors,
    fill: Color?,
    markColour: Color,
    modifier: Modifier = Modifier,
    secondFill: Color? = null,
    isToday: Boolean = false,
    isOccurrence: Boolean = false,
    edit: DayEdit? = DayEdit.None,
    onTap: (() -> Unit)? = null,
    fontSize: TextUnit = 14.sp,
) {
    val bodyFont = LocalBodyFontFamily.current
    // A removed day paints no fill.
    val discFill = if (edit == DayEdit.Removed) null else fill
    // Ink readable over the disc fill, remembered while fill and page stay the same.
    val ink = remember(discFill, secondFill, colors.bg) {
        // Null when there is no fill, which includes removed days. The text colour then falls back
        // to markColour for today, otherwise colors.text.
        discFill?.let { discInk(it, secondFill, colors.bg) }
    }
    val wasMark = colors.faint

    // Only the disc itself is clickable; the badge is not.
    val interaction = remember { MutableInteractionSource() }
    // The measure policy reads children by position, so the text must stay first and the badge
    // second.
    Layout(
        modifier = modifier
            .then(onTap?.let { handler ->
                Modifier.clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = handler,
                )
            } ?: Modifier)
            .drawBehind {
                val radius = discRadius(DayDiscInset.toPx())
                if (discFill != null) drawDisc(discFill, secondFill, radius)
                // Without a fill, today is marked by the text colour instead of a ring.
                if (discFill != null && isToday && ink != null) drawTodayRing(ink, radius)
                // Removed days keep an outline where the fill used to be, in the same faint colour
                // as their badge rim.
                if (edit == DayEdit.Removed) drawWasRing(wasMark, radius)
                if (isOccurrence) drawOccurrenceRing(markColour, radius)
            },
        content = {
            Text(
                text = text,
                color = ink ?: if (isToday) markColour else colors.text,
                fontWeight = if (discFill != null || isToday) FontWeight.Bold else FontWeight.Medium,
                fontSize = fontSize,
                fontFamily = bodyFont,
            )
            if (edit != DayEdit.None) {
                EditBadge(
                    added = edit == DayEdit.Added,
                    rim = if (edit == DayEdit.Added) markColour else wasMark,
                    colors = colors,
                )
            }
        },
        measurePolicy = DayDiscMeasurePolicy,
    )
}

/**
 * Small circular badge with a plus or minus, marking an added or removed day.
 */
@Composable
private fun EditBadge(added: Boolean, rim: Color, colors: CalendarColors) {
    Box(
        modifier = Modifier
            .size(BadgeSize)
            .background(colors.bg, CircleShape)
            .border(1.5.dp, rim, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (added) Icons.Default.Add else Icons.Default.Remove,
            contentDescription = null,
            modifier = Modifier.size(10.dp),
            tint = colors.text,
        )
    }
}

/**
 * Compositing first turns a translucent colour into the opaque one actually seen before it is
 * adjusted against the page.
 */
fun Color.asDiscOn(page: Color): Color = compositeOver(page).asAccentOn(page)

/**
 * Solved over the surface actually behind the glyph: the fill composited over the page,
 * blended half-way with the second fill when there is one.
 */
private fun discInk(fill: Color, secondFill: Color?, page: Color): Color {
    val solid = fill.compositeOver(page)
    val backdrop = if (secondFill != null) {
        lerp(solid, secondFill.compositeOver(page), 0.5f)
    } else solid
    return Color.White.readableOn(backdrop)
}

// Radius of the largest circle that fits the draw area, less the inset.
fun DrawScope.discRadius(inset: Float): Float = min(size.width, size.height) / 2f - inset

/**
 * Half-discs are built from arcs about the same centre. Halves start at 135° and 315°
 * and each sweeps 180°, so they meet with neither a gap nor an overlap.
 */
private fun DrawScope.drawDisc(fill: Color, secondFill: Color?, radius: Float) {
    if (secondFill == null) {
        drawCircle(fill, radius)
        return
    }
    // This is the bounding square of the full circle, which drawArc takes in place of a radius.
    val topLeft = center - Offset(radius, radius)
    val size = Size(radius * 2f, radius * 2f)
    // Angles run clockwise from three o'clock, so this half covers the upper-left and the second
    // half the lower-right, split along the diagonal.
    drawArc(fill, startAngle = 135f, sweepAngle = 180f, useCenter = true, topLeft = topLeft, size = size)
    drawArc(secondFill, startAngle = 315f, sweepAngle = 180f, useCenter = true, topLeft = topLeft, size = size)
}

// Drawn inside the disc, a gap away from its edge.
fun DrawScope.drawTodayRing(ink: Color, radius: Float) {
    val stroke = TodayRingWidth.toPx()
    // The stroke is centred on its path, so half its width is also subtracted. That leaves the
    // ring's outer edge exactly TodayRingGap inside the disc.
    drawCircle(ink, radius - TodayRingGap.toPx() - stroke / 2f, style = Stroke(stroke))
}

// Drawn along the inner edge of the disc.
fun DrawScope.drawWasRing(colour: Color, radius: Float) {
    val stroke = WasRingWidth.toPx()
    // Subtracting half the stroke keeps the whole line inside the disc rather than straddling its
    // edge.
    drawCircle(colour, radius - stroke / 2f, style = Stroke(stroke))
}

private fun DrawScope.drawOccurrenceRing(colour: Color, radius: Float) {
    val stroke = OccurrenceRingWidth.toPx()
    // The ring's inner edge sits OccurrenceRingGap outside the disc, and its outer edge 3.5 dp
    // beyond the radius.
    drawCircle(colour, radius + OccurrenceRingGap.toPx() + stroke / 2f, style = Stroke(stroke))
}
