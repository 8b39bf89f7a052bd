/*
 * Draws an analog dial in Compose that picks an hour or a minute, and turns touches on it back
 * into values. TimeDial first builds the hour rings and the minute sequence from the clock mode
 * and any repeated or missing window. The pointer handler maps each touch to an angle and a
 * distance, chooses a slot, reports it through onPick and onPassChange, and stores dragSpot so the
 * knob follows the finger. On release dragSpot is cleared, and the knob animates to the spot
 * derived from hour and minute. The Canvas draws the face, then either a zone ring or a sunlight
 * band, then the labels, knob and hub; the hit testing and the drawing share one faceShrink scale
 * and must stay in step.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.handCursor
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Analog clock Face for picking an hour or a minute by tapping or dragging.
 */
@Composable
fun TimeDial(
    hour: Int,
    minute: Int,
    unit: DialUnit,
    mode: ClockMode,
    onPick: (Int) -> Unit,
    onRelease: () -> Unit,
    repeatedHour: Int? = null,
    /**
     * The repeated span, in sequence minutes. When null, the whole clock hour of [repeatedHour]
     * is used.
     */
    repeatedWindow: IntRange? = null,
    /**
     * The skipped span of a spring-forward day, in sequence minutes.
     */
    missingWindow: IntRange? = null,
    pass: RepeatedHourPass? = RepeatedHourPass.First,
    /**
     * Called with the pass of the slot picked when a repeated hour is tapped.
     */
    onPassChange: (RepeatedHourPass) -> Unit = {},
    /**
     * The dial's size; the Face scales with it, 214 dp being the reference size.
     */
    sizeDp: Dp = 214.dp,
    /**
     * When present, the day's sunlight is drawn along the rim.
     */
    sunlight: DaySunlight? = null,
    /**
     * When present, replaces the sunlight band with a ring showing the other zone's clock hours.
     */
    zoneBorder: ZoneBorder? = null,
) {
    val c = LocalCalendarColors.current
    val measurer = rememberTextMeasurer()
    val labelFontFamily = LocalBodyFontFamily.current
    val density = LocalDensity.current
    // An explicit window (covering both passes) wins; otherwise fall back to the whole hour.
    val repeatWindow = repeatedWindow ?: repeatedHour?.let { it * 60..it * 60 + 59 }
    // With no window both sets are empty, so the hour sequence is built with no twin or skipped
    // slots.
    val repeatedHours = repeatWindow?.let { hoursOverlapping(it) } ?: emptySet()
    val missingSlots = missingWindow?.let { hoursFullyWithin(it) } ?: emptySet()
    val hourRings = chunkIntoRings(buildHourSequence(mode, repeatedHours, missingSlots))
    // Null unless the picked hour is one of the repeated hours, so the minute sequence ignores the
    // pass on ordinary hours.
    val activePass = pass.takeIf { hour in repeatedHours }
    // The third argument is the first minute after the repeat window, or 0 without one; for a
    // window of 60..119 it is 120.
    val minuteSeq = buildMinuteSequence(hour, activePass, repeatWindow?.last?.plus(1) ?: 0, repeatWindow, missingWindow)
    // While non-null, the knob snaps to this spot instead of the value's spot; it is set on every
    // pick and cleared on release.
    var dragSpot by remember { mutableStateOf<Spot?>(null) }

    // pointerInput(Unit) never restarts its coroutine, so it reaches the pick logic through this
    // updated state; the lambda it calls then always sees the current rings, sequence, unit and
    // callbacks.
    val currentOnPick by rememberUpdatedState<(Offset, Float) -> Unit> { offset, sizePx ->
        val scale = sizePx / 214f
        val dx = offset.x - sizePx / 2f
        val dy = offset.y - sizePx / 2f
        // The angle is in degrees, so dividing it by 30 gives the position in hour steps that Spot
        // and spotCentre use.
        val angle = dialAngle(dx, dy)
        if (unit == DialUnit.Hour) {
            // This converts through density because the lambda runs outside DrawScope; the result
            // must equal the SunlightOutline value the Canvas uses.
            val sunlightOutline = with(density) { SunlightOutline.toPx() }
            val faceScale = scale * faceShrink(scale, sunlightOutline, zoneBorder != null)
            // Distance in Face units at the reference size, so ring thresholds hold at any dial
            // size and shrink with the zone ring. This geometry must match the drawing code.
            val distance = hypot(dx, dy) / faceScale
            val rIdx = ringIndexForDistance(distance, hourRings.size)
            // A distance whose ring index has no ring is ignored: nothing is picked and dragSpot
            // keeps its last value.
            val ring = hourRings.getOrNull(rIdx) ?: return@rememberUpdatedState
            if (ring.isEmpty()) return@rememberUpdatedState
            // The index of the slot nearest the touch angle among the ring's evenly spaced slots.
            val spotIdx = ringIndexAt(angle, ring.size)
            when (val slot = ring[spotIdx]) {
                is DialSlot.Single -> {
                    onPick(slot.entry.value)
                    dragSpot = Spot(angle / 30f, radiusForRing(rIdx))
                }
                is DialSlot.Twin -> {
                    // The side of the slot's nominal angle the touch falls on picks the pass.
                    val twinPos = ringPosition(spotIdx, ring.size) * 30f
                    // Folds the difference into -180..180. Example: angle 5 and twinPos 30 give
                    // (515 % 360) - 180 = -25, which picks first; angle 40 gives 10, which picks
                    // second.
                    val sweep = ((angle - twinPos + 540f) % 360f) - 180f
                    val chosen = if (sweep <= 0f) slot.first else slot.second
                    onPassChange(chosen.pass!!)
                    // The pass is reported before the value, so the caller already holds the new
                    // pass when the pick arrives.
                    onPick(chosen.value)
                    // Twin labels sit 4 units further out than the ring itself.
                    dragSpot = Spot(angle / 30f, radiusForRing(rIdx) + 4f)
                }
            }
        } else {
            // With a built sequence the touch picks the entry at its evenly spaced index;
            // otherwise minuteAt maps the angle directly.
            if (minuteSeq.isNotEmpty()) {
                onPick(minuteSeq[ringIndexAt(angle, minuteSeq.size)].value)
                dragSpot = Spot(angle / 30f, Outer)
            } else {
                onPick(minuteAt(angle))
                dragSpot = Spot(angle / 30f, Outer)
            }
        }
    }

    // Clearing dragSpot restarts the LaunchedEffect, which then animates the knob from the
    // finger's spot to the picked value's spot.
    val currentOnRelease by rememberUpdatedState {
        dragSpot = null
        onRelease()
    }

    val targetSpot = selectedSpot(hour, minute, unit, hourRings, minuteSeq, pass)
    // The Animatables are created once from the first target; later targets reach them only
    // through the effect below.
    val animPosition = remember { Animatable(targetSpot.position) }
    val animRadius = remember { Animatable(targetSpot.radius) }

    // Any change of these keys cancels the running effect together with the animations launched in
    // it, so a new drag or target takes over at once.
    LaunchedEffect(dragSpot, targetSpot.position, targetSpot.radius) {
        val active = dragSpot
        if (active != null) {
            // Snapping instead of animating keeps the knob under the finger without lag.
            animPosition.snapTo(active.position)
            animRadius.snapTo(active.radius)
        } else {
            // The knob animates to its current value plus the short delta rather than to the
            // target itself. From 11.5 to 0.5 it moves +1 and does not sweep back 11 positions;
            // the position may leave 0..12, which spotCentre's cos and sin absorb.
            val delta = shortestPositionDelta(animPosition.value, targetSpot.position)
            launch { animPosition.animateTo(animPosition.value + delta, tween(140, easing = FastOutSlowInEasing)) }
            launch { animRadius.animateTo(targetSpot.radius, tween(140, easing = FastOutSlowInEasing)) }
        }
    }

    Canvas(
        Modifier
            .size(sizeDp)
            .testTag("TimeDial")
            .handCursor()
            .pointerInput(Unit) {
                // The first down picks at once, then every move of the same pointer picks again;
                // the loop ends when that pointer lifts or drops out of the event, and release
                // runs once per gesture.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // The width alone serves as the dial size; Modifier.size makes the canvas
                    // square.
                    currentOnPick(down.position, size.width.toFloat())
                    do {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change != null && change.pressed) {
                            currentOnPick(change.position, size.width.toFloat())
                            // Consuming the change lets other handlers that check consumption skip
                            // this drag.
                            change.consume()
                        }
                    } while (change != null && change.pressed)
                    currentOnRelease()
                }
            },
    ) {
        val scale = size.width / 214f
        val sunlightOutline = SunlightOutline.toPx()
        // The rim is the zone ring when one is given, otherwise the sunlight band; the width is
        // used even when sunlight is null.
        val ringWidth = if (zoneBorder != null) zoneBorderWidth(scale) else sunlightRingWidth(scale)
        val faceScale = scale * faceShrink(scale, sunlightOutline, zoneBorder != null)
        drawCircle(c.surface2, Face * scale)
        // The sequence minute shown at 12 o'clock on the rim: PM gives 720, so the rim spans
        // 720..1439, and 24-hour mode follows the half of the picked hour.
        val firstForegroundMinute = when (mode) {
            ClockMode.AM -> 0
            ClockMode.PM -> 720
            ClockMode.TwentyFour -> if (hour >= 12) 720 else 0
        }
        if (zoneBorder != null) {
            drawZoneBorder(
                border = zoneBorder,
                firstForegroundMinute = firstForegroundMinute,
                pickedSequenceMinute = hour * 60 + minute,
                scale = scale,
                measurer = measurer,
                labelStyle = TextStyle(fontWeight = FontWeight.Bold, fontFamily = labelFontFamily),
                outline = c.accent,
                plainFill = c.surface,
                plainText = c.text,
            )
        } else if (sunlight != null) {
            drawSunlightBorder(sunlight, firstForegroundMinute, scale, c.accent)
        }
        // On the repeated hour the knob takes the pass colour and shrinks to 28/34.
        val useDstColor = unit == DialUnit.Hour && repeatedHour != null && hour == repeatedHour
        val accentColor = if (useDstColor) {
            // The First pass takes dstAlt; the second pass, or a null pass, keeps accent.
            passColor(pass, c.dstAlt, c.accent)
        } else {
            c.accent
        }
        val knob = spotCentre(animPosition.value, animRadius.value, faceScale)
        // The knob's radius spans from the Outer label radius out to the inner edge of the rim, so
        // a knob at Outer touches the rim.
        val baseKnobRadius = Face * scale - ringWidth - Outer * faceScale
        val knobRadius = if (useDstColor) baseKnobRadius * (28f / 34f) else baseKnobRadius
        val labels = DialLabels(
            measurer = measurer,
            style = TextStyle(fontWeight = FontWeight.SemiBold, fontFamily = labelFontFamily),
            scale = faceScale,
        )
        val spots = if (unit == DialUnit.Hour) {
            hourLabelSpots(hourRings, mode, repeatWindow, missingWindow, c.text, c.muted, c.dstAlt, c.accent)
        } else {
            minuteLabelSpots(minuteSeq, hour, repeatWindow, missingWindow, c.text, c.dstAlt, c.accent)
        }
        // Labels go down first in their own colours; the line, knob and hub then cover them before
        // the cut-out pass below.
        drawLabelSpots(labels, spots)
        drawLine(accentColor, center, knob, strokeWidth = 2.dp.toPx())
        drawCircle(accentColor, knobRadius, knob)
        drawCircle(accentColor, HubRadius * faceScale, center)
        // Shown only for a minute between labels and only at rest, since during a drag the knob
        // follows the finger.
        val drawsMinuteReferenceDot =
            unit == DialUnit.Minute && !isMinuteLabel(minute) && dragSpot == null
        // Labels under the knob are redrawn in the background colour.
        val clip = Path().apply { addOval(Rect(knob, knobRadius)) }
        // Intersecting with the knob's oval limits the background-coloured redraw to the parts of
        // labels under the knob, so they read as cut-out text.
        clipPath(clip, ClipOp.Intersect) {
            drawLabelSpots(labels, spots, c.bg)
        }
        // Drawn after the cut-out labels so that the dot stays on top.
        if (drawsMinuteReferenceDot) {
            drawCircle(c.bg, KnobDotRadius * faceScale, knob)
        }
        if (zoneBorder != null) {
            drawZonePointer(
                sequenceMinute = hour * 60 + minute,
                firstForegroundMinute = firstForegroundMinute,
                scale = scale,
                colour = c.danger,
            )
        }
        // Marks the picked time on the sunlight band.
        if (sunlight != null && zoneBorder == null) {
            drawSunlightPointer(hour * 60 + minute, firstForegroundMinute, scale, c.danger)
        }
    }
}

// ── Sunlight Face ──────────────────────────────────────────────────────────────────────────────

// Width of the hairlines bounding the rim bands.
private val SunlightOutline = 1.dp

// Radius, in Face units, of the dot marking a minute that falls between labels.
private val KnobDotRadius = 2.0898438f

/**
 * Paints the half-day sunlight band as 144 arcs of 5 minutes each, at half a degree per minute,
 * with firstForegroundMinute at 12 o'clock. Hairlines then bound the band on both sides, and
 * sunrise and sunset get ring markers.
 */
private fun DrawScope.drawSunlightBorder(
    s: DaySunlight,
    firstForegroundMinute: Int,
    scale: Float,
    outline: Color,
) {
    val lw = SunlightOutline.toPx()
    val band = sunlightBand(scale)
    val faceRadius = Face * scale
    // The band sits just inside the outer hairline.
    val bandRadius = faceRadius - lw - band / 2
    val bandBox = Rect(center, bandRadius)

    val stepDeg = 5 // sample every 5 minutes, 2.5° of arc each
    for (start in 0 until 720 step stepDeg) {
        // Each arc's colour comes from the sunlight value at the segment's midpoint, start + 2.5
        // minutes.
        drawArc(
            color = SunlightBorderColors.at(s.at(firstForegroundMinute + start + stepDeg / 2f)),
            startAngle = start / 2f - 90f,
            sweepAngle = stepDeg / 2f + 0.3f, // overlap, so no sample leaves a seam
            useCenter = false,
            topLeft = bandBox.topLeft,
            size = bandBox.size,
            style = Stroke(band),
        )
    }

    // Hairlines on both sides of the band.
    drawCircle(outline, faceRadius - lw / 2, style = Stroke(lw))
    // The inner hairline's centre lies half a line width inside the band's inner edge.
    drawCircle(outline, faceRadius - lw * 1.5f - band, style = Stroke(lw))

    val spinningDotRadius = band * 0.32f
    // Sunrise and sunset markers; skipped when unknown or outside the shown half-day.
    drawSunlightMarker(firstForegroundMinute, bandRadius, s, spinningDotRadius, band, s.sunrise)
    // A null sunrise or sunset draws nothing, because drawSunlightMarker returns early.
    drawSunlightMarker(firstForegroundMinute, bandRadius, s, spinningDotRadius, band, s.sunset)
}

/**
 * Dot on the sunlight band at the given minute, with a thin white rim.
 */
private fun DrawScope.drawSunlightPointer(
    minuteOfDay: Int,
    firstForegroundMinute: Int,
    scale: Float,
    colour: Color,
) {
    // The same band radius as drawSunlightBorder, so the dot is centred on the band.
    val band = sunlightBand(scale)
    val bandRadius = Face * scale - SunlightOutline.toPx() - band / 2
    // Half a degree per minute from 12 o'clock: minute 900 with firstForegroundMinute 720 gives 90
    // - 90 = 0°, at 3 o'clock. There is no range check, so minutes 720 apart land on the same
    // spot.
    val angle = ((minuteOfDay - firstForegroundMinute) / 2f - 90f) * PI.toFloat() / 180f
    val knob = Offset(
        center.x + bandRadius * cos(angle),
        center.y + bandRadius * sin(angle),
    )
    // A radius of 0.75 band makes the dot 1.5 band widths across, wider than the band it sits on.
    drawCircle(colour, band * 0.75f, knob)
    drawCircle(Color.White, band * 0.75f, knob, style = Stroke(0.6f.dp.toPx()))
}

/**
 * The band is 4% of the Face diameter; zoneBorderBand is 14%.
 */
private fun sunlightBand(scale: Float) = 2f * Face * scale * 0.02f

/** Band plus the two hairlines. */
private fun DrawScope.sunlightRingWidth(scale: Float) = sunlightBand(scale) + 2f * SunlightOutline.toPx()

/**
 * The band scales with the Face, while the hairlines added in zoneBorderWidth stay a fixed 1 dp.
 */
private fun zoneBorderBand(scale: Float) = 2f * Face * scale * 0.07f

private fun DrawScope.zoneBorderWidth(scale: Float) = zoneBorderBand(scale) + 2f * SunlightOutline.toPx()

/**
 * How much the Face inside the rim shrinks when the wider zone-border ring replaces the sunlight
 * ring.
 */
private fun faceShrink(scale: Float, outlinePx: Float, wide: Boolean): Float {
    // Over the sunlight band the Face keeps its full size.
    if (!wide) return 1f
    // Widths are rebuilt from outlinePx instead of DrawScope helpers, so the pointer handler can
    // call this with its own density conversion.
    val sunlight = sunlightBand(scale) + 2f * outlinePx
    val zone = zoneBorderBand(scale) + 2f * outlinePx
    // Ratio of the Face radius inside the zone ring to that inside the sunlight ring. Labels, knob
    // and hit testing scale by it, so they pull inward together.
    return (Face * scale - zone) / (Face * scale - sunlight)
}

/** Ring showing the other zone's sunlight and its 12 clock hours for the half-day around the picked time. */
private fun DrawScope.drawZoneBorder(
    border: ZoneBorder,
    firstForegroundMinute: Int,
    pickedSequenceMinute: Int,
    scale: Float,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    outline: Color,
    plainFill: Color,
    plainText: Color,
) {
    val outlineWidth = SunlightOutline.toPx()
    val band = zoneBorderBand(scale)
    // The outer hairline sits half a line width inside the Face edge, and the inner one half a
    // line width outside the rim's inner edge; the band runs midway between them.
    val outerRadius = Face * scale - outlineWidth / 2f
    val innerRadius = Face * scale - zoneBorderWidth(scale) + outlineWidth / 2f
    val ringRadius = (outerRadius + innerRadius) / 2f
    val ringBox = Rect(center, ringRadius)
    val step = 5

    // The next lines find the other zone's 12-hour cycle that holds the picked time, expressed in
    // this dial's sequence minutes. Example: picked 600 with offset 180 gives 780; floorDiv(720)
    // gives 1, so cycleStart is 720 and the first anchor is 540. floorDiv keeps negative times in
    // the right cycle.
    val pickedInOtherZone = pickedSequenceMinute + border.offsetMinutes
    val cycleStart = pickedInOtherZone.floorDiv(12 * 60) * (12 * 60)
    val firstAnchorSequenceMinute = cycleStart - border.offsetMinutes
    val segmentStart = firstAnchorSequenceMinute
    val sunlight = border.sunlight
    // Without sunlight data the band is a plain filled ring.
    if (sunlight == null) {
        drawCircle(plainFill, ringRadius, style = Stroke(band))
    } else {
        for (start in 0 until 720 step step) {
            // Segments are placed relative to firstForegroundMinute, so the other zone's cycle can
            // begin anywhere on the dial.
            drawArc(
                color = SunlightBorderColors.at(sunlight.at((segmentStart + start + step / 2f))),
                startAngle = zoneBorderDegrees(firstForegroundMinute, segmentStart + start),
                sweepAngle = step / 2f + 0.3f,
                useCenter = false,
                topLeft = ringBox.topLeft,
                size = ringBox.size,
                style = Stroke(band),
            )
        }
    }
    drawCircle(outline, outerRadius, style = Stroke(outlineWidth))
    drawCircle(outline, innerRadius, style = Stroke(outlineWidth))

    // One label for each hour of the other zone's cycle, starting at the cycle's first anchor.
    for (index in 0 until 12) {
        val anchorSequenceMinute = firstAnchorSequenceMinute + index * 60
        // The double modulo keeps the hour in 0..23 for negative minutes: -60 becomes 1380, which
        // is hour 23.
        val hour = (((anchorSequenceMinute + border.offsetMinutes) % 1440 + 1440) % 1440) / 60
        val labelText = if (border.uses12Hour) {
            // Hour 0 reads "12 AM", 12 reads "12 PM" and 13 reads "1 PM".
            val display = if (hour % 12 == 0) 12 else hour % 12
            "$display ${if (hour < 12) "AM" else "PM"}"
        } else {
            hour.toString()
        }
        val textBackdrop = if (sunlight == null) plainText else {
            // The label takes Dark over band colours brighter than luminance 0.4 and Light
            // otherwise.
            if (SunlightBorderColors.at(sunlight.at(anchorSequenceMinute.toFloat())).luminance() > 0.4f) {
                SunlightBorderColors.Dark
            } else {
                SunlightBorderColors.Light
            }
        }
        // The label at the cycle start always gets a Light fill with a Dark outline, so it reads
        // against either band shade.
        val mostlyLightBoundary = index == 0 && sunlight != null
        val labelColor = if (mostlyLightBoundary) SunlightBorderColors.Light else textBackdrop
        // The font size scales with the dial: 7.5 units at the reference size.
        val label = measurer.measure(labelText, labelStyle.copy(color = labelColor, fontSize = (7.5f * scale).toSp()))
        val degrees = zoneBorderDegrees(firstForegroundMinute, anchorSequenceMinute)
        val position = zoneBorderAt(firstForegroundMinute, anchorSequenceMinute, ringRadius)
        // Turn each label along the ring, flipped on the lower half so it never reads upside down.
        val rotation = if (sin(degrees * PI.toFloat() / 180f) > 0.01f) degrees - 90f else degrees + 90f
        // The rotation turns about the label's centre point, and the top-left is chosen so the
        // measured text is centred there.
        withTransform({ rotate(rotation, position) }) {
            val topLeft = Offset(position.x - label.size.width / 2f, position.y - label.size.height / 2f)
            if (mostlyLightBoundary) {
                // The outline stroke goes down first and the fill covers its inner half, so only a
                // rim shows around the glyphs.
                drawText(
                    textLayoutResult = label,
                    color = SunlightBorderColors.Dark,
                    topLeft = topLeft,
                    drawStyle = Stroke(width = 1.5f * scale, join = StrokeJoin.Round),
                )
            }
            drawText(label, color = labelColor, topLeft = topLeft, drawStyle = Fill)
        }
    }
}

/**
 * Half a degree per sequence minute, with -90 putting firstForegroundMinute at 12 o'clock; minutes
 * beyond the half-day wrap because angles are periodic.
 */
private fun zoneBorderDegrees(firstForegroundMinute: Int, sequenceMinute: Int): Float =
    (sequenceMinute - firstForegroundMinute) / 2f - 90f

private fun DrawScope.zoneBorderAt(
    firstForegroundMinute: Int,
    sequenceMinute: Int,
    ringRadius: Float,
): Offset {
    val degrees = zoneBorderDegrees(firstForegroundMinute, sequenceMinute)
    val angle = degrees * PI.toFloat() / 180f
    return Offset(center.x + ringRadius * cos(angle), center.y + ringRadius * sin(angle))
}

/** Short tick outside the rim at the given minute. */
private fun DrawScope.drawZonePointer(
    sequenceMinute: Int,
    firstForegroundMinute: Int,
    scale: Float,
    colour: Color,
) {
    // The same minute-to-angle mapping as zoneBorderDegrees, converted to radians.
    val angle = ((sequenceMinute - firstForegroundMinute) / 2f - 90f) * PI.toFloat() / 180f
    // The tick starts 1.5 dp outside the Face and ends 7 dp out.
    val inner = Face * scale + 1.5f.dp.toPx()
    val outer = Face * scale + 7.dp.toPx()

    fun point(radius: Float) = Offset(center.x + radius * cos(angle), center.y + radius * sin(angle))
    // The white line is 3.4 dp under a 2 dp coloured line, which leaves a 0.7 dp white edge on
    // each side.
    drawLine(Color.White, point(inner), point(outer), strokeWidth = 3.4f.dp.toPx(), cap = StrokeCap.Round)
    drawLine(colour, point(inner), point(outer), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
}

private fun DrawScope.drawSunlightMarker(
    firstForegroundMinute: Int,
    bandRadius: Float,
    sunlight: DaySunlight,
    radius: Float,
    band: Float,
    minute: Float?,
) {
    // A null minute draws no marker.
    val m = minute ?: return
    val relative = m - firstForegroundMinute
    // Only minutes within the shown half-day get a marker: sunrise 400 with firstForegroundMinute
    // 720 has relative -320 and is skipped.
    if (relative < 0f || relative >= 720f) return
    val angle = (relative / 2f - 90f) * PI.toFloat() / 180f
    val at = Offset(
        center.x + bandRadius * cos(angle),
        center.y + bandRadius * sin(angle),
    )
    // Dark ring where the band is bright, light ring where it is dark.
    val fill = if (sunlight.at((m)) > 0.25f) SunlightBorderColors.Dark else SunlightBorderColors.Light
    // A stroke 16% of the band wide draws a hollow ring instead of a filled dot.
    drawCircle(fill, radius, at, style = Stroke(band * 0.16f))
}

// ── Knob and labels ────────────────────────────────────────────────────────────────────────────

private fun passColor(pass: RepeatedHourPass?, altColor: Color, mainColor: Color): Color =
    if (pass == RepeatedHourPass.First) altColor else mainColor

/**
 * The 24-hour mode shows the raw hour; otherwise 0 and 12 read "12" and 13 reads "1".
 */
private fun hourLabel(hour: Int, mode: ClockMode): String =
    if (mode == ClockMode.TwentyFour) hour.toString() else if (hour % 12 == 0) "12" else (hour % 12).toString()

/**
 * With no side the ring's ordinary colour is kept; Origin takes the alternate colour and
 * Destination the main one.
 */
private fun offsetColor(side: OffsetSide?, ordinary: Color, altColor: Color, mainColor: Color): Color =
    when (side) {
        null -> ordinary
        OffsetSide.Origin -> altColor
        OffsetSide.Destination -> mainColor
    }

/** Where the knob rests for the current value. */
private fun selectedSpot(
    hour: Int,
    minute: Int,
    unit: DialUnit,
    hourRings: List<List<DialSlot>>,
    minuteSeq: List<RingEntry>,
    pass: RepeatedHourPass?,
): Spot {
    if (unit == DialUnit.Minute) {
        // With no sequence the position is minute / 5 hour steps, so 30 minutes rest at 6 o'clock.
        if (minuteSeq.isEmpty()) return Spot(minute / 5f, Outer)
        // Minutes are not always present in the sequence, so the knob rests on the closest entry;
        // minBy keeps the first entry on a tie, and indexOfFirst takes the first entry if values
        // repeat.
        val nearest = minuteSeq.minBy { abs(it.value - minute) }.value
        val index = minuteSeq.indexOfFirst { it.value == nearest }
        return Spot(ringPosition(index, minuteSeq.size), Outer)
    }
    // Rings are scanned from the outermost; the first slot holding the hour wins.
    hourRings.forEachIndexed { ringIdx, ring ->
        ring.forEachIndexed { index, slot ->
            val base = ringPosition(index, ring.size)
            val radius = radiusForRing(ringIdx)
            when (slot) {
                is DialSlot.Single -> if (slot.entry.value == hour) return Spot(base, radius)
                is DialSlot.Twin -> if (slot.first.value == hour) {
                    // Twin halves sit a third of an hour step (10°) either side of the slot and 4
                    // units further out, matching hourLabelSpots and the pick logic.
                    return if (pass == RepeatedHourPass.First) {
                        Spot(base - 1f / 3f, radius + 4f)
                    } else {
                        Spot(base + 1f / 3f, radius + 4f)
                    }
                }
            }
        }
    }
    // An hour found in no ring leaves the knob at 12 o'clock on the outer radius.
    return Spot(0f, Outer)
}

/** The signed move, in hour positions, that reaches [target] the short way round. */
private fun shortestPositionDelta(current: Float, target: Float): Float {
    // Kotlin's % keeps the dividend's sign, so the remainder lies in (-12, 12); folding brings it
    // into -6..6. Example: from 11.5 to 0.5, -11 becomes +1.
    var delta = (target - current) % 12f
    if (delta < -6f) delta += 12f
    if (delta > 6f) delta -= 12f
    return delta
}

/**
 * One hour position is 30°, and -90 puts position 0 at 12 o'clock; the radius is in Face units and
 * multiplied by scale.
 */
private fun DrawScope.spotCentre(position: Float, radius: Float, scale: Float): Offset {
    val angle = (position * 30f - 90f) * PI.toFloat() / 180f
    return Offset(
        center.x + radius * scale * cos(angle),
        center.y + radius * scale * sin(angle),
    )
}

/**
 * Builds one label for each single slot and two for each twin slot. The outermost ring uses the
 * text colour at size 13, inner rings the muted colour at size 11, and a side from the windows
 * overrides either.
 */
private fun hourLabelSpots(
    hourRings: List<List<DialSlot>>,
    mode: ClockMode,
    window: IntRange?,
    missingWindow: IntRange?,
    text: Color,
    inner: Color,
    altColor: Color,
    mainColor: Color,
): List<LabelSpot> = hourRings.flatMapIndexed { ringIdx, ring ->
    val isOutermost = ringIdx == 0
    val baseRadius = radiusForRing(ringIdx)
    val ordinary = if (isOutermost) text else inner
    ring.flatMapIndexed { index, slot ->
        val base = ringPosition(index, ring.size)
        when (slot) {
            is DialSlot.Single -> {
                val entry = slot.entry
                // A single slot is coloured by the side of its hour's last minute: hour 2 checks
                // 179.
                val side = offsetSideAt(entry.value * 60 + 59, entry.pass, window, missingWindow)
                listOf(
                    LabelSpot(
                        hourLabel(entry.value, mode),
                        base,
                        baseRadius,
                        if (isOutermost) 13f else 11f,
                        offsetColor(side, ordinary, altColor, mainColor),
                    ),
                )
            }
            is DialSlot.Twin -> {
                val label = hourLabel(slot.first.value, mode)
                val twinRadius = baseRadius + 4f
                // The earlier half takes the alternate colour and the later half the main colour,
                // matching the pass that a touch on each side picks.
                listOf(
                    LabelSpot(label, base - 1f / 3f, twinRadius, 10.5f, altColor),
                    LabelSpot(label, base + 1f / 3f, twinRadius, 10.5f, mainColor),
                )
            }
        }
    }
}

/**
 * Positions come from the index in the full sequence, so labels shown only for some minutes still
 * line up with the hit testing, which uses the same spacing.
 */
private fun minuteLabelSpots(
    minuteSeq: List<RingEntry>,
    focusedHour: Int,
    window: IntRange?,
    missingWindow: IntRange?,
    text: Color,
    altColor: Color,
    mainColor: Color,
): List<LabelSpot> = minuteSeq.mapIndexedNotNull { index, entry ->
    if (!isMinuteLabel(entry.value)) {
        null
    } else {
        // The sequence minute is rebuilt from the focused hour, so the side depends on both hour
        // and minute.
        val side = offsetSideAt(focusedHour * 60 + entry.value, entry.pass, window, missingWindow)
        LabelSpot(
            twoDigits(entry.value),
            ringPosition(index, minuteSeq.size),
            Outer,
            13f,
            offsetColor(side, text, altColor, mainColor),
        )
    }
}

/**
 * colorOverride repaints every label in one colour, as the knob cut-out pass needs.
 */
private fun DrawScope.drawLabelSpots(labels: DialLabels, spots: List<LabelSpot>, colorOverride: Color? = null) {
    for (spot in spots) {
        drawLabel(labels, spot.text, spot.position, spot.radius, spot.sizeUnits, colorOverride ?: spot.color)
    }
}

private fun DrawScope.drawLabel(
    labels: DialLabels,
    label: String,
    position: Float,
    radius: Float,
    sizeUnits: Float,
    colour: Color,
) {
    // Each label is measured on every draw; its font size is sizeUnits times the Face scale,
    // converted with DrawScope's density.
    val layout = labels.measurer.measure(
        label,
        labels.style.copy(color = colour, fontSize = (sizeUnits * labels.scale).toSp()),
    )
    val centre = spotCentre(position, radius, labels.scale)
    // The text is offset by half its measured size, so its box is centred on the spot.
    drawText(
        layout,
        topLeft = Offset(centre.x - layout.size.width / 2f, centre.y - layout.size.height / 2f),
    )
}
