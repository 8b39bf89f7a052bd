package com.ralrazo.ui.colours

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.pow

/**
 * Turns a colour picked in one theme into its counterpart for the other, and
 * measures and repairs contrast against a ground.
 *
 * Contrast is the WCAG ratio of relative luminances, (L1 + 0.05) / (L2 + 0.05),
 * from 1 (same luminance) to 21 (black on white).
 */
object ThemeColourTransformer {
    /** The two colour-set families the app draws in. */
    enum class Theme { LIGHT, DARK }

    /** One colour as shown in light mode and in dark mode. */
    data class ThemeColour(
        val lightModeColour: Colour,
        val darkModeColour: Colour,
    )

    /** The light sand palette's background. */
    var lightBackground: Colour = Colour.fromHex(0xFFE8DCC5)

    /** The dark sand palette's background. */
    var darkBackground: Colour = Colour.fromHex(0xFF1C1208)

    /** The theme the app is showing; the top-level theme keeps it current. */
    val activeTheme: MutableStateFlow<Theme> = MutableStateFlow(Theme.LIGHT)

    // A colour carried into the other theme must stand out from that theme's
    // ground at least this much (the WCAG minimum for graphics).
    private const val ThemeContrast: Double = 3.0

    /**
     * The light and dark forms of [colour], picked while [theme] was showing.
     * That theme keeps the colour as it is; the other theme gets it moved just
     * far enough from its own ground to reach [ThemeContrast].
     */
    fun createThemeColour(colour: Colour, theme: Theme): ThemeColour = when (theme) {
        Theme.LIGHT -> ThemeColour(colour, withMinimumContrast(colour, darkBackground, ThemeContrast))
        Theme.DARK -> ThemeColour(withMinimumContrast(colour, lightBackground, ThemeContrast), colour)
    }

    /** The WCAG contrast ratio between two colours, from 1 to 21; alpha is ignored. */
    fun contrastRatio(first: Colour, second: Colour): Double {
        val a = relativeLuminance(first)
        val b = relativeLuminance(second)
        return (maxOf(a, b) + 0.05) / (minOf(a, b) + 0.05)
    }

    /**
     * [colour] unchanged when it already reaches [minimum] contrast with
     * [ground]; otherwise the least blend of it towards black (on a light
     * ground) or white (on a dark ground) that does. When even black or white
     * falls short, that end colour is returned.
     */
    fun withMinimumContrast(colour: Colour, ground: Colour, minimum: Double): Colour {
        if (contrastRatio(colour, ground) >= minimum) return colour
        // Black and white reach equal contrast on a ground of luminance ~0.179; above it black
        // has more room, below it white has.
        val towardsBlack = contrastRatio(ground, Colour(0, 0, 0)) >= contrastRatio(ground, Colour(255, 255, 255))
        fun blend(amount: Double) = if (towardsBlack) colour.makeDarker(amount) else colour.makeLighter(amount)
        if (contrastRatio(blend(1.0), ground) < minimum) return blend(1.0)
        // Contrast grows steadily with the blend, so halving finds the least blend that passes.
        var low = 0.0
        var high = 1.0
        repeat(12) {
            val mid = (low + high) / 2
            if (contrastRatio(blend(mid), ground) >= minimum) high = mid else low = mid
        }
        return blend(high)
    }

    /** WCAG relative luminance of the sRGB channels, 0 (black) to 1 (white). */
    private fun relativeLuminance(colour: Colour): Double {
        fun linear(channel: Double) =
            if (channel <= 0.04045) channel / 12.92 else ((channel + 0.055) / 1.055).pow(2.4)
        return 0.2126 * linear(colour.normalizedRed) +
            0.7152 * linear(colour.normalizedGreen) +
            0.0722 * linear(colour.normalizedBlue)
    }
}
