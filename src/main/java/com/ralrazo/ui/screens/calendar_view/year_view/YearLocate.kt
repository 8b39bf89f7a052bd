package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.ui.adaptive.prefersReducedMotion

/** Ring timings — the locate-ring overlay plays for 790ms. */
private const val RingMillis = 650

private const val SecondRingDelayMillis = 140
/**
 * 650 + 140 = 790, so the delayed ring finishes exactly as progress reaches 1.
 */
private const val LocateMillis = RingMillis + SecondRingDelayMillis

/** Each ring starts at this multiple of the cell's size and shrinks down to it. */
private const val RingStartScale = 2.4f

/** Easing applied to each ring's shrink. */
private val RingEasing = CubicBezierEasing(.2f, .7f, .3f, 1f)

/**
 * Progress of the locate animation: two rings, the second following after a short delay.
 *
 * Returns null when nothing should draw — reduced motion, no locate yet, or the rings
 * have finished.
 */
@Composable
fun rememberLocateProgress(located: Int): Float? {
    val still = prefersReducedMotion()
    // 1 = resting; each change of [located] replays the animation from 0.
    val progress = remember { Animatable(1f) }
    LaunchedEffect(located) {
        if (located == 0 || still) return@LaunchedEffect
        // A new [located] value cancels the running effect, and this restarts the rings from the
        // beginning.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(LocateMillis, easing = LinearEasing))
    }
    // Null once at rest, so callers drop the overlay entirely.
    return if (still || located == 0 || progress.value >= 1f) null else progress.value
}

/**
 * Draws the locate rings over the content: both rings shrink from [RingStartScale] times
 * the cell's size down to it, fading in and then out in [colour]. A circle is drawn when
 * [cornerRadius] is null, otherwise a rounded rectangle. Drawn rather than a
 * `Modifier.border` so the rings can extend past the cell's bounds.
 */
fun Modifier.locateRings(progress: Float?, colour: Color, cornerRadius: Dp? = null): Modifier =
    if (progress == null) this else drawWithContent {
        drawContent()
        // Maps progress back to milliseconds: at 0.5 that is 395ms, giving the first ring t ≈ 0.61
        // and the second t = (395 − 140) / 650 ≈ 0.39.
        val elapsed = progress * LocateMillis
        for (delay in listOf(0, SecondRingDelayMillis)) {
            val t = ((elapsed - delay) / RingMillis).coerceIn(0f, 1f)
            // Skips a ring that has not started or has finished; alpha is 0 at both ends anyway.
            if (t <= 0f || t >= 1f) continue
            val scale = RingStartScale - (RingStartScale - 1f) * RingEasing.transform(t)
            // Alpha rises linearly to .7 by t = .3, then falls linearly to 0.
            val alpha = if (t < .3f) t / .3f * .7f else .7f * (1f - (t - .3f) / .7f)
            val stroke = Stroke(width = 2.dp.toPx())
            val ring = colour.copy(alpha = alpha)
            if (cornerRadius == null) {
                drawCircle(ring, radius = size.minDimension / 2f * scale, style = stroke)
            } else {
                val w = size.width * scale
                val h = size.height * scale
                // The offset keeps the enlarged rectangle centred on the cell, and the corner
                // radius grows with it.
                drawRoundRect(
                    ring,
                    topLeft = Offset((size.width - w) / 2f, (size.height - h) / 2f),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(cornerRadius.toPx() * scale),
                    style = stroke,
                )
            }
        }
    }
