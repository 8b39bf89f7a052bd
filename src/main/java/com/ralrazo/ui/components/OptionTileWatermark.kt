/*
 * Chooses an optional decorative watermark for each event option and draws a watermark into a
 * Compose DrawScope. Drawing happens in a fixed 100 by 90 design space: drawTileWatermark fits
 * that space over the drawable area, gives a WatermarkPen the colours, scale and a round-capped
 * stroke, and then lets the pen draw inside a translated transform.
 */
package com.ralrazo.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

private const val CANVAS_WIDTH = 100f
private const val CANVAS_HEIGHT = 90f

/**
 * Stored in dp and turned into pixels with toPx at draw time, so the thickness follows screen
 * density.
 */
private val STROKE_WIDTH = 1.6f.dp

/**
 * The decorative watermark for an option, or null when the option has none.
 */
fun EventOption.defaultWatermark(): TileWatermark? =
    when (this) {
        EventOption.TAG -> null
        EventOption.LOCATIONS -> null
        EventOption.NOTIFICATIONS -> TileWatermark.Ripples
        // Parameterised watermarks get null, empty or zero arguments here.
        EventOption.ALARMS -> TileWatermark.Clock(null)
        EventOption.TO_DO -> null
        EventOption.PEOPLE -> TileWatermark.Figures
        EventOption.REPEAT -> TileWatermark.Week(emptySet())
        EventOption.MANUAL_DATES -> TileWatermark.MonthDots(0)
        EventOption.VARIANTS -> TileWatermark.Cards(emptyList())
        EventOption.ATTACHMENTS -> null
        EventOption.INNER_EVENTS -> TileWatermark.Nested
        EventOption.NOTES -> TileWatermark.Ruled
        EventOption.ACTION -> null
        EventOption.LINKS -> TileWatermark.Chain
        EventOption.EXTERNAL_CALENDAR -> TileWatermark.Calendars
        EventOption.PHONE_NUMBERS -> TileWatermark.Keypad
    }

/**
 * Draws [watermark] scaled to cover the drawable area and centred in it.
 */
fun DrawScope.drawTileWatermark(watermark: TileWatermark, ink: Color, cutout: Color) {
    // The larger ratio makes the canvas cover the area and crops any overflow. For a 200 by 90
    // area, scale is 2 and the canvas becomes 200 by 180, so originY is -45.
    val scale = maxOf(size.width / CANVAS_WIDTH, size.height / CANVAS_HEIGHT)
    val originX = (size.width - CANVAS_WIDTH * scale) / 2f
    val originY = (size.height - CANVAS_HEIGHT * scale) / 2f
    val pen =
        WatermarkPen(
            scope = this,
            ink = ink,
            cutout = cutout,
            scale = scale,
            stroke = Stroke(width = STROKE_WIDTH.toPx(), cap = StrokeCap.Round),
        )
    // Only the centring offset is applied as a transform, and the pen receives the scale itself.
    withTransform({ translate(originX, originY) }) {
        pen.draw(watermark)
    }
}

/**
 * Opacity used for tile watermarks.
 */
const val WATERMARK_ALPHA = 0.2f
