package com.ralrazo.alarm

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.ui.adaptive.clickable
import kotlin.ranges.coerceIn

/**
 * Tap-to-mute overlay. Transparent canvas sized to [outerDiameter], drawing an arc
 * centred on the bell centre, then centred text.
 *
 * The `style` is hoisted above the Canvas so it is not recreated inside the draw lambda,
 * and `rememberBodyFontFamily()` is called before `remember`, not inside it.
 */
@Composable
private fun TapToMuteArc(bellDiameter: Dp, outerDiameter: Dp) {
    val colors = LocalCalendarColors.current
    val textMeasurer = rememberTextMeasurer()
    val fontFamily = rememberBodyFontFamily()
    // Keyed on font and accent, so the style is rebuilt when the theme changes.
    val style = remember(fontFamily, colors.accent) {
        TextStyle(
            color = colors.accent,
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily,
            letterSpacing = 0.6.sp
        )
    }
    Canvas(modifier = Modifier.size(outerDiameter)) {
        // The radius is derived from bellDiameter, not from the canvas size. The stroke's outer
        // edge sits 30dp beyond the bell edge: a 60dp bell gives a 59dp centre-line radius. The
        // canvas is centred, so the arc is centred on the bell.
        val strokePx = 2.dp.toPx()
        // arc radius (centre-line of the stroke), px
        val radiusPx = (bellDiameter.toPx() + 30.dp.toPx() * 2) / 2f - strokePx / 2f
        val cx = size.width / 2f
        val cy = size.height / 2f
        // topLeft + size of the bounding rect for the arc (centred on bell centre)
        val arcTopLeft = Offset(cx - radiusPx, cy - radiusPx)
        val arcDiam = radiusPx * 2f
        val arcSize = Size(arcDiam, arcDiam)
        // drawArc angles: 0° = right (3 o'clock), 90° = bottom, 180° = left, 270° = top
        // A 210° arc starting 15° past the top: start = 270+15 = 285°, sweep = 210°.
        drawArc(
            color = style.color,
            startAngle = 285f,
            sweepAngle = 210f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = strokePx, cap = StrokeCap.Round)
        )
        // Centered "TAP TO MUTE" text
        val layoutResult = textMeasurer.measure(text = "TAP TO MUTE", style = style)
        // Centred on the same point as the arc.
        drawText(
            textLayoutResult = layoutResult,
            topLeft = Offset(
                x = cx - layoutResult.size.width / 2f,
                y = cy - layoutResult.size.height / 2f
            )
        )
    }
}

/**
 * One expanding ring of the ringing animation. Scales from 0.8 with [progress] and fades
 * in and out, peaking at [maxAlpha].
 */
@Composable
private fun RingingWave(diameter: Dp, progress: Float, maxAlpha: Float) {
    val colors = LocalCalendarColors.current
    val alpha = waveAlpha(progress, maxAlpha)
    // Scale runs from 0.8 at progress 0 to 1.14 at progress 1. graphicsLayer scales around the
    // centre and leaves the layout size unchanged.
    val scale = 0.8f + progress * 0.34f
    Canvas(
        modifier = Modifier
            .size(diameter)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
    ) {
        // The inset keeps the 1dp stroke inside the canvas before scaling.
        val inset = 2.dp.toPx()
        drawCircle(
            color = colors.accent.copy(alpha = alpha),
            radius = minOf(size.width, size.height) / 2f - inset,
            center = Offset(size.width / 2f, size.height / 2f),
            style = Stroke(width = 1.dp.toPx())
        )
    }
}

// Rises linearly to maxAlpha over the first 28% of progress, then falls back to 0.
private fun waveAlpha(progress: Float, maxAlpha: Float): Float {
    // For example, progress 0.14 gives half of maxAlpha, 0.28 gives the peak, 0.64 gives half
    // again and 1.0 gives 0.
    val raw = if (progress < 0.28f) progress / 0.28f * maxAlpha else (1f - progress) / 0.72f * maxAlpha
    // coerceIn throws if maxAlpha is negative. It also clamps progress outside 0..1, which would
    // otherwise give negative alpha (progress 1.2 gives -0.28 times maxAlpha before clamping).
    return raw.coerceIn(0f, maxAlpha)
}

/**
 * Outlined pill button: accent-coloured outline and text on a transparent fill.
 * No Material `Button`; the outline and hit target are custom.
 */
@Composable
fun OutlinePillButton(label: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val interaction = remember { MutableInteractionSource() }
    // Padding comes after clickable, so the padded area is also tappable.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .border(1.5.dp, colors.accent, RoundedCornerShape(99.dp))
            .clickable(interaction, null, onClick = onClick)
            .padding(horizontal = 26.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = rememberBodyFontFamily(),
            letterSpacing = 0.3.sp
        )
    }
}
