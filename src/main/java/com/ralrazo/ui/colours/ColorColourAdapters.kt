package com.ralrazo.ui.colours

import androidx.compose.ui.graphics.Color

// ── Compose Color ↔ Colour (0–255) ────────────────────────────────────────
// A Compose Color's channels are normalised floats in 0–1; a Colour's are 0–255
// integers. Conversions from Color keep the alpha channel.

/** An integer [Colour] from a Compose [Color], alpha included. */
fun Colour(color: Color): Colour = Colour(
    color.red.toRgbChannel(),
    color.green.toRgbChannel(),
    color.blue.toRgbChannel(),
    color.alpha.toRgbChannel(),
)

/**
 * Same conversion as asColour.
 */
fun Color.toColour(): Colour = Colour(this)

/**
 * Rounds to the nearest step, so 0.5f becomes 128. Clamping keeps floats outside 0–1 in range.
 */
private fun Float.toRgbChannel(): Int = (this * 255 + 0.5f).toInt().coerceIn(0, 255)

/** This colour as a Compose [Color], alpha included. Inverse of [toColour]. */
fun Colour.asComposeColor(): Color = Color(red / 255f, green / 255f, blue / 255f, alpha / 255f)

/** An integer [Colour] read from a Compose [Color] — [toColour] under another name. */
fun Color.asColour(): Colour = Colour(this)

/** This colour packed as a fully-opaque `0xFFRRGGBB` ARGB value; alpha is dropped. */
fun Colour.asArgbLong(): Long = 0xFF000000L or (red.toLong() shl 16) or (green.toLong() shl 8) or blue.toLong()

/** [Colour.asComposeColor] in call form, as some screens write it. */
@JvmName("asComposeColorOf")
fun asComposeColor(colour: Colour): Color = colour.asComposeColor()

/** [Color.toColour] in call form, as some screens write it. */
@JvmName("toColourOf")
fun toColour(color: Color): Colour = Colour(color)
