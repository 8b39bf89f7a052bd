/*
 * Draws one round, tappable day cell for a row, painted from a list of owner colours or styled as
 * today, plain or keyboard-pointed when there are none. A Canvas paints one disc, or equal pie
 * wedges for several colours, each either solid or a faint tint with an outlined edge.
 * dayInkReading then picks the numeral colour with the best worst-case contrast over those painted
 * surfaces, and a halo outline is added when that contrast is low or the cell is multi-coloured.
 * DayText stacks the halo stroke under the filled text, wedgeCuts supplies the radial edges of
 * unfilled wedges, and pointerRing stacks borders for the keyboard pointer.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.ui.util.contrastRatio
import com.ralrazo.ui.util.readableOn
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Worst-case contrast a painted cell's numeral must reach to go without a halo; the halo rule only
 * consults it for single-colour cells, because cells with several colours always get one.
 */
private const val MinDayContrast = 4.5f

/**
 * Every colour in [colours] gets a slice. [solid] fills every slice, otherwise only the slice at
 * [selectedIndex] is filled; a null index with solid false leaves all slices as tints.
 */
@Composable
fun RowScope.PaintedDayCell(
    day: Int,
    colours: List<Color>,
    selectedIndex: Int?,
    isToday: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    solid: Boolean = false,
    code: String? = null,
    isPointer: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val shape = CircleShape
    val owned = colours.isNotEmpty()
    fun isSolid(i: Int) = solid || (selectedIndex != null && selectedIndex == i)

    // weight(1f) shares the row width equally and aspectRatio(1f) makes the height equal that
    // width; clipping before the background keeps today's fill and the Canvas inside the circle.
    Box(
        modifier = modifier
            .weight(1f)
            .aspectRatio(1f, matchHeightConstraintsFirst = false)
            .clip(shape)
            .then(
                when {
                    // Painted cells take no background here because the Canvas below covers them;
                    // today's fill and accent border only appear when the cell has no colours.
                    owned -> Modifier
                    isToday -> Modifier
                        .background(colors.accentBg)
                        .border(3.dp, colors.accent, shape)
                    else -> Modifier
                },
            )
            .then(if (isPointer) Modifier.pointerRing(shape) else Modifier)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onTap,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (owned) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Strokes on the rim are centred on the clipped edge, so half of each falls
                // outside; doubling the width leaves about 3dp visible.
                val stroke = 3.dp.toPx()
                val n = colours.size
                if (n == 1) {
                    val full = isSolid(0)
                    // A filled single colour is a plain disc; an unfilled one is a 16% tint with a
                    // full-strength rim.
                    drawCircle(if (full) colours[0] else colours[0].copy(alpha = 0.16f))
                    if (!full) drawCircle(colours[0], style = Stroke(width = stroke * 2))
                } else {
                    // Angles run clockwise from three o'clock. With n = 3 the span is 120 and
                    // wedges cover -90..30, 30..150 and 150..270, so the first starts at the top;
                    // with n = 2 the cut runs diagonally from upper right to lower left, and the
                    // first wedge is the upper-left half.
                    val span = 360f / n
                    val start = if (n == 2) 135f else -90f
                    colours.forEachIndexed { i, colour ->
                        val from = start + i * span
                        val full = isSolid(i)
                        drawArc(
                            color = if (full) colour else colour.copy(alpha = 0.16f),
                            startAngle = from,
                            sweepAngle = span,
                            useCenter = true,
                        )
                        // An unfilled wedge gets its outer arc plus both radial edges, so each
                        // tinted slice is fully outlined in its own colour.
                        if (!full) {
                            drawArc(
                                color = colour,
                                startAngle = from,
                                sweepAngle = span,
                                useCenter = false,
                                style = Stroke(width = stroke * 2),
                            )
                            // The radial edges lie inside the clip, so a single stroke width gives
                            // the same visible thickness as the doubled rim.
                            drawPath(
                                wedgeCuts(from, from + span, size.minDimension),
                                color = colour,
                                style = Stroke(width = stroke),
                            )
                        }
                    }
                }
            }
        }

        // Cells without colours get a fixed theme ink, and Float.MAX_VALUE as their contrast so
        // the threshold can never count against them.
        val ink: DayInk = if (owned) {
            dayInkReading(colours, ::isSolid, colors.surface)
        } else if (isPointer) {
            DayInk(colors.text, Float.MAX_VALUE)
        } else if (isToday) {
            DayInk(colors.accent, Float.MAX_VALUE)
        } else {
            DayInk(colors.muted, Float.MAX_VALUE)
        }
        // Painted cells with several colours, or whose ink falls short of the
        // minimum contrast, get a halo ring of the opposite tone around the numeral.
        val halo: Color? =
            if (owned && (colours.size > 1 || ink.worstContrast < MinDayContrast)) {
                // The halo takes whichever of black or white stands out more against the chosen
                // ink.
                haloFor(ink.colour)
            } else {
                null
            }

        // Number plus an optional small monospace code.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The numeral is bold on painted and pointer cells and regular otherwise.
            DayText(
                text = day.toString(),
                fontSize = 13.sp,
                lineHeight = 14.sp,
                fontWeight = if (owned || isPointer) FontWeight.Bold else FontWeight.Normal,
                colour = ink.colour,
                halo = halo,
                fontFamily = bodyFont,
            )
            // The code line is skipped when null or blank; after the check, code is smart-cast to
            // a non-null String.
            if (!code.isNullOrBlank()) {
                DayText(
                    text = code,
                    fontSize = 9.sp,
                    lineHeight = 10.sp,
                    fontWeight = FontWeight.Normal,
                    colour = ink.colour,
                    halo = halo,
                    fontFamily = LocalMonoFontFamily.current,
                )
            }
        }
    }
}

/** Black or white, whichever contrasts more with [ink]. */
fun haloFor(ink: Color): Color =
    if (contrastRatio(ink, Color.Black) > contrastRatio(ink, Color.White)) {
        // On a tie the strict comparison falls through to white.
        Color.Black
    } else {
        Color.White
    }

/**
 * Renders one line of text, optionally with an outline in [halo] drawn behind it.
 */
@Composable
private fun DayText(
    text: String,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    fontWeight: FontWeight,
    colour: Color,
    halo: Color?,
    fontFamily: FontFamily,
) {
    // Both Text layers share the centre of one Box; the halo is drawn first, so the filled text
    // sits on top of it.
    Box(contentAlignment = Alignment.Center) {
        if (halo != null) {
            // Outline layer: a round-joined stroke in the halo colour, drawn
            // behind the filled text.
            val density = LocalDensity.current
            // The stroke is centred on the glyph outlines, so about 1.5dp of halo shows outside
            // each letter.
            val strokeWidth = with(density) { 3.dp.toPx() }
            Text(
                text = text,
                color = halo,
                fontSize = fontSize,
                lineHeight = lineHeight,
                fontWeight = fontWeight,
                fontFamily = fontFamily,
                maxLines = 1,
                style = TextStyle(drawStyle = Stroke(width = strokeWidth, join = StrokeJoin.Round)),
            )
        }

        Text(
            text = text,
            color = colour,
            fontSize = fontSize,
            lineHeight = lineHeight,
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            maxLines = 1,
        )
    }
}

/** The two edges of a wedge: from the rim at [a0] to the centre and out to the
 *  rim at [a1], for a square of size [side].
 */
fun wedgeCuts(a0: Float, a1: Float, side: Float): Path {
    // c is both the centre coordinate and the radius of the circle that fills the square.
    val c = side / 2f
    fun rim(deg: Float): Offset {
        val t = deg * PI.toFloat() / 180f
        // Because y grows downward, angles turn clockwise: with side 40, rim(-90f) gives (20, 0),
        // the top centre.
        return Offset(c + c * cos(t), c + c * sin(t))
    }
    val p0 = rim(a0)
    val p1 = rim(a1)
    return Path().apply {
        // The path stays open (rim, centre, rim), so stroking it draws only the two straight edges
        // and no chord.
        moveTo(p0.x, p0.y)
        lineTo(c, c)
        lineTo(p1.x, p1.y)
    }
}

/** The ink for a day's numeral: each colour's surface (solid, or a faint tint over
 *  [behind]) yields a candidate ink, and the candidate with the best worst-case
 *  contrast across all surfaces wins.
 */
fun dayInk(colours: List<Color>, isFull: (Int) -> Boolean, behind: Color): Color =
    dayInkReading(colours, isFull, behind).colour

/** [dayInk] plus the `worstContrast` it achieved. */
internal fun dayInkReading(colours: List<Color>, isFull: (Int) -> Boolean, behind: Color): DayInk {
    // Each surface is what the cell shows for that slice: the colour itself when filled, otherwise
    // a 16% tint composited over [behind].
    val surfaces = colours.mapIndexed { i, c -> if (isFull(i)) c else c.copy(alpha = 0.16f).compositeOver(behind) }
    // Filled slices ask readableOn starting from white, and tinted slices start from their own
    // colour. Each candidate is scored by its lowest contrast over all surfaces, and maxBy keeps
    // the first highest score. maxBy throws on an empty list, so [colours] must be non-empty;
    // PaintedDayCell only calls this when the cell has colours.
    return colours
        .mapIndexed { i, c -> readableOn(if (isFull(i)) Color.White else c, surfaces[i]) }
        .map { ink -> DayInk(ink, surfaces.minOf { contrastRatio(ink, it) }.toFloat()) }
        .maxBy { it.worstContrast }
}

// --- Keyboard pointer ring ----------------------------------
// 1.5dp white + 4dp black + 5.5dp white.
private fun Modifier.pointerRing(shape: Shape): Modifier = this
    .border(1.5.dp, Color.White, shape)
    .border(4.dp, Color.Black, shape)
    .border(5.5.dp, Color.White, shape)
