/*
 * Draws the tappable alarm badges: a tinted circle holding an icon, with the uppercased name drawn
 * around the top of a circle and a tap hint around the bottom. The four public badges pass a
 * label, hint text, screen-reader text and icon content to ActionBadge. ActionBadge measures the
 * name with arcSweepDegrees. If the name fits in the arc it draws two ArcText layers over
 * IconCircle; if not, it stacks flat text below the circle. AppBadgeUninstalled uses the same
 * layout without a click handler and draws a window outline from AppWindowGlyph.
 */
package com.ralrazo.alarm

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.models.withVerb
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.adaptive.clickable

import kotlin.math.cos
import kotlin.math.sin

/**
 * Alarm badges: an icon circle ([IconCircle]) with the name and tap hint traced
 * along an arc around it ([ArcText]). If the name needs more than
 * [FlatFallbackDegrees] of arc, the badge falls back to flat text under the circle.
 */

private val BadgeBox = 148.dp
/**
 * Radius 42dp. The arc glyphs, centred at ArcRadius, sit 12dp outside the ring and 20dp inside the
 * 74dp half-width of BadgeBox.
 */
private val CircleDiameter = 84.dp

// Size of an app logo bitmap inside the circle.
private val IconSize = 56.dp
/**
 * Glyph centres are placed on this radius, and arcSweepDegrees divides text width by it to get
 * radians.
 */
private val ArcRadius = 54.dp

// Size of the vector glyphs inside the circle.
private val CallGlyphSize = 34.dp

/**
 * Labels are cut to this many characters before uppercasing, so a longer name loses its tail on
 * both the arc and the flat layout.
 */
private const val MaxLabelChars = 18

/**
 * The bottom hint takes its own arc below, so a name sweeping past this angle would crowd into it
 * and the badge switches to flat text.
 */
private const val FlatFallbackDegrees = 200f

val AlarmCream = Color(0xFFFAF1DA)

/** Badge showing an app's logo; [onClick] runs on tap. */
@Composable
fun AppBadge(icon: ImageBitmap, label: String, onClick: () -> Unit, tint: Color) {
    // The spoken text adds a verb to the raw label, while the drawn name is the truncated,
    // uppercased form built inside ActionBadge.
    ActionBadge(label, "TAP TO OPEN", "Open $label", onClick, tint) {
        Image(
            bitmap = icon, contentDescription = label,
            modifier = Modifier.size(IconSize).clip(RoundedCornerShape(8.dp)),
        )
    }
}

/** Call badge with a phone glyph. */
@Composable
fun CallBadge(label: String, onClick: () -> Unit, tint: Color) {
    ActionBadge(label, "TAP TO CALL", "Call $label", onClick, tint) {
        Icon(Icons.Outlined.Call, null, Modifier.size(CallGlyphSize), tint)
    }
}

/** Join badge: shows [icon] when given, otherwise a video camera glyph. */
@Composable
fun JoinBadge(label: String, onClick: () -> Unit, tint: Color, icon: ImageBitmap? = null) {
    ActionBadge(label, "TAP TO JOIN", withVerb("Join", label), onClick, tint) {
        if (icon != null) {
            Image(
                bitmap = icon, contentDescription = null,
                modifier = Modifier.size(IconSize).clip(RoundedCornerShape(8.dp)),
            )
        } else {
            // With no bitmap, the glyph takes the badge tint, so it matches the ring and text.
            Icon(Icons.Outlined.Videocam, null, Modifier.size(CallGlyphSize), tint)
        }
    }
}

/** Link badge: shows [icon] when given, otherwise a globe glyph. */
@Composable
fun LinkBadge(label: String, onClick: () -> Unit, tint: Color, icon: ImageBitmap? = null) {
    ActionBadge(label, "TAP TO OPEN", "Open $label", onClick, tint) {
        if (icon != null) {
            Image(
                bitmap = icon, contentDescription = null,
                modifier = Modifier.size(IconSize).clip(RoundedCornerShape(8.dp)),
            )
        } else {
            Icon(Icons.Outlined.Language, null, Modifier.size(CallGlyphSize), tint)
        }
    }
}

@Composable
private fun ActionBadge(
    label: String, // the arc's top text
    tapText: String, // the arc's bottom text
    a11yLabel: String, // read by screen readers
    onClick: () -> Unit, tint: Color,
    centre: @Composable () -> Unit // the icon inside the circle
) {
    val fonts = rememberBodyFontFamily()
    // Truncating and uppercasing here gives the sweep check, the arc and the flat Text the same
    // string, so the layout choice matches what gets drawn.
    val name = label.take(MaxLabelChars).uppercase()
    val nameStyle = TextStyle(
        tint.copy(0.9f), 11.sp, FontWeight.Bold, fontFamily = fonts,
        letterSpacing = 2.sp
    )
    val tapStyle = TextStyle(
        tint.copy(0.7f), 10.sp, FontWeight.Bold, fontFamily = fonts,
        letterSpacing = 1.8.sp
    )
    // Example at density 2: ArcRadius is 108px, and 200° is about 3.49 rad, so a name whose letter
    // widths add up to more than about 377px falls back to flat text.
    val flat = arcSweepDegrees(name, nameStyle) > FlatFallbackDegrees
    // Remembered so the same interaction source is passed to clickable across recompositions. The
    // null indication that follows means no press ripple is drawn.
    val source = remember { MutableInteractionSource() }
    // The rounded clip sits before clickable, so the tap area and any drawing stay inside the 28dp
    // corners of the 148dp square.
    Box(
        modifier = Modifier
            .size(BadgeBox)
            .clip(RoundedCornerShape(28.dp))
            .clickable(source, null, onClick = onClick)
            .a11yRow(a11yLabel),
        contentAlignment = Alignment.Center
    ) {
        if (flat) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                IconCircle(tint, 0.18f, 0.35f, centre)
                Spacer(Modifier.height(8.dp))
                Text(name, textAlign = TextAlign.Center, style = nameStyle)
                Text(tapText, textAlign = TextAlign.Center, style = tapStyle)
            }
        } else {
            IconCircle(tint, 0.18f, 0.35f, centre)
            // Both arcs use matchParentSize, so their Canvas centre equals the Box centre and the
            // text circles the IconCircle.
            ArcText(
                name,
                ArcRadius,
                onTop = true,
                nameStyle,
                Modifier.matchParentSize()
            )
            ArcText(
                tapText,
                ArcRadius,
                onTop = false,
                tapStyle,
                Modifier.matchParentSize()
            )
        }
    }
}

// ── Uninstalled app: non-interactive ───────────────────────────────────────
@Composable
fun AppBadgeUninstalled(label: String, tint: Color) {
    val fonts = rememberBodyFontFamily()
    val name = label.take(MaxLabelChars).uppercase()
    val faint = TextStyle(
        tint.copy(0.45f), 11.sp, FontWeight.Bold,
        fontFamily = fonts, letterSpacing = 2.sp
    )
    // There is no clickable or a11yRow here, so this badge ignores taps and sets no screen-reader
    // label of its own.
    Box(
        modifier = Modifier.size(BadgeBox),
        contentAlignment = Alignment.Center
    ) {
        IconCircle(tint, 0.10f, 0.20f) {
            // Outline of an app window.
            AppWindowGlyph(tint.copy(0.4f), Modifier.size(40.dp))
        }
        ArcText(
            name,
            ArcRadius,
            onTop = true,
            faint,
            Modifier.matchParentSize()
        )
        ArcText(
            "APP UNINSTALLED",
            ArcRadius,
            onTop = false,
            faint,
            Modifier.matchParentSize()
        )
    }
}

// ═══════════════════════════════════════════════════════════════════════════
// The shared circle — icon inside, translucent body + hairline ring.
// ═══════════════════════════════════════════════════════════════════════════
@Composable
private fun IconCircle(
    tint: Color, fill: Float, ring: Float,
    content: @Composable () -> Unit
) {
    // Clipping before background and border keeps both the fill and the 1dp ring inside the
    // circle. The fill and ring alphas decide how strong the tint shows.
    Box(
        modifier = Modifier
            .size(CircleDiameter)
            .clip(CircleShape)
            .background(tint.copy(alpha = fill))
            .border(1.dp, tint.copy(alpha = ring), CircleShape),
        contentAlignment = Alignment.Center
    ) { content() }
}

// ═══════════════════════════════════════════════════════════════════════════
// Arch text on an invisible arc. Every glyph is measured and centred on its
// own slice of the arc. `onTop` runs along the upper arc; otherwise the text
// follows the lower arc.
// ═══════════════════════════════════════════════════════════════════════════

/** Sweep the text needs along [ArcRadius], in degrees. */
@Composable
private fun arcSweepDegrees(text: String, style: TextStyle): Float {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Keyed on text and style, so letters are measured again only when the name or its style
    // changes. Each character is measured alone, the same way ArcText measures its widths, so the
    // sweep equals the arc that would be drawn.
    return remember(text, style) {
        val r = with(density) { ArcRadius.toPx() }
        // Arc length in pixels divided by radius gives radians, and ×180/π turns that into
        // degrees.
        val length = text.sumOf { measurer.measure(it.toString(), style).size.width.toDouble() }
        (length / r * 180.0 / Math.PI).toFloat()
    }
}

@Composable
private fun ArcText(text: String, radius: Dp, onTop: Boolean, style: TextStyle, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    // Per-character widths are kept so each glyph gets a slice of arc equal to its own width, not
    // an even share.
    val widths = remember(text, style) {
        text.map { measurer.measure(it.toString(), style).size.width.toFloat() }
    }
    Canvas(modifier) {
        val r = radius.toPx()
        val center = Offset(size.width / 2f, size.height / 2f)
        // Total angle in radians. Canvas y grows downward, so -π/2 is the top of the circle and
        // +π/2 is the bottom.
        val totalArc = widths.sum() / r
        // Top text starts half the arc anticlockwise of the top and moves clockwise. Bottom text
        // starts half the arc clockwise of the bottom and moves anticlockwise. Both therefore read
        // left to right and are centred on the vertical axis.
        var cumulative = if (onTop) -Math.PI.toFloat() / 2f - totalArc / 2f else Math.PI.toFloat() / 2f + totalArc / 2f

        text.forEachIndexed { i, ch ->
            val arcStep = widths[i] / r
            // Each glyph is centred on its own slice. Example: two 20px letters at r=108 give
            // totalArc≈0.370, a top start of ≈-1.756, and a first theta of ≈-1.663.
            val theta = if (onTop) cumulative + arcStep / 2f else cumulative - arcStep / 2f
            val pos = Offset(center.x + r * cos(theta), center.y + r * sin(theta))
            // Turning by theta ±90° sets each glyph along the tangent. At the top point (theta
            // -π/2) and the bottom point (theta π/2) the rotation works out to 0, so the middle
            // letters on both arcs stand upright.
            val rotation = theta * 180f / Math.PI.toFloat() + (if (onTop) 90f else -90f)
            withTransform({ rotate(rotation, pos) }) {
                // Rotating around pos and offsetting by half the measured size centres the glyph
                // box on its arc point.
                val tl = measurer.measure(ch.toString(), style)
                drawText(
                    tl, topLeft = Offset(pos.x - tl.size.width / 2f, pos.y - tl.size.height / 2f)
                )
            }
            // Moves past this glyph's whole slice, so the next letter begins where this one ends.
            if (onTop) cumulative += arcStep else cumulative -= arcStep
        }
    }
}

@Composable
private fun AppWindowGlyph(colour: Color, modifier: Modifier = Modifier) = Canvas(modifier) {
    val stroke = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round)
    // The stroke is centred on the path, so half its 1.8dp width lies outside the rectangle. The
    // 2dp inset keeps that half inside the canvas.
    val inset = 2.dp.toPx()
    val w = size.width - inset * 2
    val h = size.height - inset * 2
    drawRoundRect(
        colour, topLeft = Offset(inset, inset), size =
            Size(w, h),
        cornerRadius = CornerRadius(4.dp.toPx()), style = stroke
    )
    // A full-width line at 28% of the inner height marks the window's title bar.
    drawLine(
        colour,
        Offset(inset, inset + h * 0.28f),
        Offset(inset + w, inset + h * 0.28f),
        1.8.dp.toPx()
    )
}
