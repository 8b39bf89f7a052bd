package com.ralrazo.ui.colours

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * An sRGB colour with 0–255 integer channels; alpha defaults to fully opaque.
 *
 * The app's own colour type, kept free of Compose so the domain and storage
 * layers can hold it. [asComposeColor] and [toColour] convert to and from a
 * Compose Color.
 */
@Serializable
data class Colour(
    val red: Int,
    val green: Int,
    val blue: Int,
    val alpha: Int = 255,
) {
    /** The red channel as 0.0–1.0. */
    val normalizedRed: Double get() = red / 255.0

    /** The green channel as 0.0–1.0. */
    val normalizedGreen: Double get() = green / 255.0

    /** The blue channel as 0.0–1.0. */
    val normalizedBlue: Double get() = blue / 255.0

    /** `#RRGGBB`, upper case; alpha is dropped. */
    val hexRgb: String get() = "#" + twoDigits(red) + twoDigits(green) + twoDigits(blue)

    /** `#RRGGBBAA`, upper case; [fromHex] reads it back. */
    val hex: String get() = hexRgb + twoDigits(alpha)

    /** Hue (0–360), saturation and value (0–1) of this colour; alpha is ignored. */
    val hsv: Hsv
        get() {
            val r = normalizedRed
            val g = normalizedGreen
            val b = normalizedBlue
            val max = maxOf(r, g, b)
            val delta = max - minOf(r, g, b)
            // Greys have no hue; 0 keeps the picker's hue where it starts.
            val hue = when {
                delta == 0.0 -> 0.0
                max == r -> 60.0 * (((g - b) / delta).mod(6.0))
                max == g -> 60.0 * ((b - r) / delta + 2.0)
                else -> 60.0 * ((r - g) / delta + 4.0)
            }
            val saturation = if (max == 0.0) 0.0 else delta / max
            return Hsv(hue, saturation, max)
        }

    /** Whether dark ink reads better on this colour than light ink. */
    fun isLight(): Boolean =
        ThemeColourTransformer.contrastRatio(this, Black) >= ThemeColourTransformer.contrastRatio(this, White)

    /** This colour moved [amount] (0–1) of the way towards white; alpha kept. */
    fun makeLighter(amount: Double): Colour = blendTowards(White, amount)

    /** This colour moved [amount] (0–1) of the way towards black; alpha kept. */
    fun makeDarker(amount: Double): Colour = blendTowards(Black, amount)

    /** The same colour with alpha set to [alpha] (0–1). */
    fun withAlpha(alpha: Double): Colour = copy(alpha = (alpha.coerceIn(0.0, 1.0) * 255).roundToInt())

    private fun blendTowards(target: Colour, amount: Double): Colour {
        val t = amount.coerceIn(0.0, 1.0)
        fun mix(from: Int, to: Int) = (from + (to - from) * t).roundToInt().coerceIn(0, 255)
        return Colour(mix(red, target.red), mix(green, target.green), mix(blue, target.blue), alpha)
    }

    /** Hue in degrees (0–360), saturation and value in 0–1. */
    data class Hsv(val hue: Double, val saturation: Double, val value: Double)

    companion object {
        private val Black = Colour(0, 0, 0)
        private val White = Colour(255, 255, 255)

        private fun twoDigits(channel: Int): String =
            channel.coerceIn(0, 255).toString(16).padStart(2, '0').uppercase()

        /**
         * Reads `RRGGBB` or `RRGGBBAA`, with or without a leading `#`; null when
         * the text is not such a hex colour.
         */
        fun fromHex(hex: String): Colour? {
            val digits = hex.trim().removePrefix("#")
            if (digits.length != 6 && digits.length != 8) return null
            val value = digits.toLongOrNull(16) ?: return null
            return if (digits.length == 6) {
                Colour((value shr 16 and 0xFF).toInt(), (value shr 8 and 0xFF).toInt(), (value and 0xFF).toInt())
            } else {
                Colour(
                    (value shr 24 and 0xFF).toInt(),
                    (value shr 16 and 0xFF).toInt(),
                    (value shr 8 and 0xFF).toInt(),
                    (value and 0xFF).toInt(),
                )
            }
        }

        /** A colour from a packed `0xAARRGGBB` literal, as Compose writes them. */
        fun fromHex(argb: Long): Colour = Colour(
            (argb shr 16 and 0xFF).toInt(),
            (argb shr 8 and 0xFF).toInt(),
            (argb and 0xFF).toInt(),
            (argb shr 24 and 0xFF).toInt(),
        )

        /** A colour from a packed `0xAARRGGBB` int. */
        fun fromArgbInt(argb: Int): Colour = fromHex(argb.toLong() and 0xFFFFFFFFL)

        /** An opaque colour from hue (degrees), saturation and value (0–1). */
        fun fromHsv(hue: Float, saturation: Float, value: Float): Colour {
            val h = (hue.toDouble().mod(360.0)) / 60.0
            val s = saturation.toDouble().coerceIn(0.0, 1.0)
            val v = value.toDouble().coerceIn(0.0, 1.0)
            val chroma = v * s
            val x = chroma * (1 - abs(h.mod(2.0) - 1))
            val (r, g, b) = when (h.toInt()) {
                0 -> Triple(chroma, x, 0.0)
                1 -> Triple(x, chroma, 0.0)
                2 -> Triple(0.0, chroma, x)
                3 -> Triple(0.0, x, chroma)
                4 -> Triple(x, 0.0, chroma)
                else -> Triple(chroma, 0.0, x)
            }
            val m = v - chroma
            fun channel(c: Double) = ((c + m) * 255).roundToInt().coerceIn(0, 255)
            return Colour(channel(r), channel(g), channel(b))
        }
    }
}
