package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

/** The halo's reach. */
private val HaloReach = 2.dp

/**
 * Draws an outline of this text behind it, tinted with [color]; the text
 * itself is left to whatever draws it. [layout] is read inside the draw
 * cache, so only the drawing restarts when it changes.
 */
fun Modifier.letterHalo(color: Color, layout: State<TextLayoutResult?>): Modifier {
    if (color.alpha == 0f) return this  // fully transparent: nothing to draw
    return drawWithCache {
        // Reading layout.value inside the cache block ties invalidation to that state, so the halo
        // is rebuilt only when the layout changes, not on every frame.
        val halo = layout.value?.let { haloOf(it, HaloReach.toPx(), this) }
        val tint = ColorFilter.tint(color)
        onDrawBehind {
            if (halo != null) {
                // Offsetting by the margin lines the padded bitmap's text up with the layout's own
                // origin.
                drawImage(
                    image = halo.image,
                    topLeft = Offset(-halo.margin.toFloat(), -halo.margin.toFloat()),
                    colorFilter = tint,
                )
            }
        }
    }
}

/**
 * This text's outline ([reachPx] out), wrapped in an [ImageBitmap] ready to
 * stamp; `null` when the text has no width or height.
 */
private fun haloOf(layout: TextLayoutResult, reachPx: Float, density: Density): Halo? {
    // A zero-sized layout has no ink; returning null makes the halo draw nothing.
    if (layout.size.width == 0 || layout.size.height == 0) return null

    // Two pixels clear of the reach, so the bitmap's edge can never fall
    // inside the (rounded-up) stamp radius.
    val margin = ceil(reachPx).toInt() + 2
    // Example: a 40×12 px layout with a 2.6 px reach gives margin 5 (ceil 3 plus 2) and a 50×22 px
    // bitmap.
    val width = layout.size.width + margin * 2
    val height = layout.size.height + margin * 2
    val letterAlpha = lettersAlpha(layout, width, height, margin, density)
    val coverage = haloCoverage(letterAlpha, width, height, reachPx)
    return Halo(alphaMaskBitmap(coverage, width, height), margin.toFloat())
}

/**
 * The text's ink as an alpha value per pixel, rendered into an offscreen
 * bitmap with [margin] pixels of padding on every side.
 */
private fun lettersAlpha(
    layout: TextLayoutResult,
    width: Int,
    height: Int,
    margin: Int,
    density: Density,
): IntArray {
    val bitmap = ImageBitmap(width, height)
    val canvas = Canvas(bitmap)
    val scope = CanvasDrawScope()
    scope.draw(density, LayoutDirection.Ltr, canvas, Size(width.toFloat(), height.toFloat())) {
        // Only the alpha is used, so anything opaque paints the letterforms.
        translate(margin.toFloat(), margin.toFloat()) {
            drawText(layout, color = Color.Black)
        }
    }
    val argb = IntArray(width * height)
    // readPixels fills one packed ARGB int per pixel, row by row, so the array needs exactly width
    // × height entries; ushr 24 then yields alpha as 0..255 without sign extension.
    bitmap.readPixels(argb)
    // Keep only the alpha channel; the colour is applied when the halo is
    // stamped.
    return IntArray(argb.size) { argb[it] ushr 24 }
}
