package com.ralrazo.alarm

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendite_dark
import obnotor.composeapp.generated.resources.calendite_light
import com.ralrazo.CalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlinx.datetime.LocalDateTime
import org.jetbrains.compose.resources.painterResource

/** The Calendite brand mark, light or dark by theme, at [BrandMarkHeight] and
 *  scaled to fit. */
@Composable
fun RingingBrandMark() {
    val isDark = LocalCalendarThemeMode.current == ThemeColourTransformer.Theme.DARK
    val logo = if (isDark) Res.drawable.calendite_dark else Res.drawable.calendite_light
    Image(
        painter = painterResource(logo),
        contentDescription = "Calendite",
        modifier = Modifier.height(BrandMarkHeight),
        contentScale = ContentScale.Fit,
    )
}

/** "Saturday 18 May"; the day-of-month keeps its numeric form. */
private fun formatLongClockDate(local: LocalDateTime): String {
    val day = local.dayOfWeek.name.titleCase()
    val month = local.month.name.titleCase()
    // Enum names are English upper case, so the date stays in English whatever the locale.
    return "$day ${local.dayOfMonth} $month"
}

private fun String.titleCase(): String =
    lowercase().replaceFirstChar { it.uppercaseChar() }

/** Two-digit, zero-padded label for the big clock's hours and minutes. */
private fun Int.padded(): String = toString().padStart(2, '0')

/** A soft radial wash of the accent background, centred 38% of the way down. */
private fun DrawScope.drawAmbientGlowBehind(colors: CalendarColors) {
    // On a 400×800 area the centre is 304px down and the radius is 232px. The gradient and the
    // circle share that radius, so the wash fades out exactly at the circle's edge.
    val centerY = size.height * 0.38f
    val radius = size.minDimension * 0.58f
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(colors.accentBg, Color.Transparent),
            center = Offset(center.x, centerY),
            radius = radius,
        ),
        radius = radius,
        center = Offset(center.x, centerY),
    )
}

/** Readers for the bell's animated rotation and wave progress. */
private fun ringingBellRotationValue(rotationDegrees: State<Float>): Float = rotationDegrees.value
private fun ringingBellWaveValue(waveProgress: State<Float>): Float = waveProgress.value

private fun GraphicsLayerScope.applyBellRotation(
    ringing: Boolean,
    muted: Boolean,
    rotationDegrees: State<Float>,
) {
    // When the bell is silent or muted it rests upright at 0°, and the animated value is not read.
    this.rotationZ = if (ringing && !muted) ringingBellRotationValue(rotationDegrees) else 0f
}

/** "TAP TO MUTE" along a 130° arc over the bell, each glyph rotated to follow
 * the curve and sitting just outside the bell. */
private fun DrawScope.drawTapToMuteText(
    bellSize: Dp,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
) {
    // Half the bell's width plus a 5dp gap, so the letters clear the bell's edge.
    val radius = bellSize.toPx() / 2f + 5.dp.toPx()
    val text = "TAP TO MUTE"
    val sweep = 130f
    val step = sweep / text.length
    // 130° split over the 11 glyphs gives each about 11.8°. Placing each glyph at the middle of
    // its slot puts the first at about -59.1° and the last at +59.1°, evenly either side of the
    // top.
    val start = -sweep / 2f // straddle straight up-and-over the top of the bell
    text.forEachIndexed { i, ch ->
        val laid = measurer.measure(ch.toString(), labelStyle)
        withTransform({ rotate(degrees = start + step * (i + 0.5f), pivot = center) }) {
            val x = center.x - laid.size.width / 2f
            // The glyph's bottom edge sits `radius` above the centre, so the whole glyph stays
            // outside the bell. The rotation about the centre then carries it along the arc.
            val y = center.y - radius - laid.size.height
            translate(left = x, top = y) { drawText(laid) }
        }
    }
}

/** Scales the wave layer uniformly. */
private fun GraphicsLayerScope.applyWaveScale(scale: Float) {
    // Scaling is about the layer's transform origin, its centre by default.
    scaleX = scale
    scaleY = scale
}

private fun DrawScope.drawWaveArcs(colors: CalendarColors, alphaF: Float) {
    val strokeWidth = 2.dp.toPx()
    val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)
    val waveAlpha = alphaF
    // Two short arcs, one on the left and one on the right of the bell
    drawArc(
        color = colors.accent.copy(alpha = waveAlpha),
        startAngle = 135f, sweepAngle = 90f, useCenter = false, style = stroke,
    )
    drawArc(
        color = colors.accent.copy(alpha = waveAlpha),
        startAngle = -45f, sweepAngle = 90f, useCenter = false, style = stroke,
    )
}

/** The motion clamped to the track so the handle can neither slide off either end
 * nor be dragged again once confirmed. */
private fun slideToConfirmDrag(
    maxPx: Float,
    confirmedState: MutableState<Boolean>,
    offsetX: MutableFloatState,
    dragAmount: Float,
) {
    if (!slideToConfirmConfirmed(confirmedState)) {
        // The handle stays within [0, maxPx]. `coerceIn` throws if maxPx is negative, so the track
        // must be measured first.
        setSlideToConfirmOffsetX(offsetX, (slideToConfirmOffsetX(offsetX) + dragAmount).coerceIn(0f, maxPx))
    }
}

/** Records the track width whenever it is measured. */
private fun slideToConfirmTrackWidth(trackWidthPx: MutableIntState, size: IntSize) {
    setSlideToConfirmTrackWidth(trackWidthPx, size.width)
}

/** Confirms exactly once. */
private fun slideToConfirmOnConfirm(onConfirm: () -> Unit, confirmedState: MutableState<Boolean>) {
    if (!slideToConfirmConfirmed(confirmedState)) {
        // The flag is set before `onConfirm` runs, so a second call, even one made from inside
        // `onConfirm`, finds it set and does nothing.
        setSlideToConfirmConfirmed(confirmedState, true)
        onConfirm()
    }
}
