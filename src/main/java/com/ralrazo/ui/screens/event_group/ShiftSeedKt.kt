/*
 * Picks colours for new shifts so they stay apart from colours already in use. nextShiftColour
 * passes the theme background, an optional tag colour and the existing colours for that theme to
 * SlugColourAssigner. guessShiftColour asks a title model for colours from the shift name. It
 * keeps the first one whose CIE76 Lab distance from every other shift's light colour reaches
 * MinShiftColourDistance. distanceLab converts both colours through toLab before measuring.
 */
@file:JvmName("ShiftSeedKt")

package com.ralrazo.ui.screens.event_group

import kotlin.math.cbrt
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.coroutines.cancellation.CancellationException
import com.ralrazo.models.colourForTheme
import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.SlugColourAssigner
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme
import com.ralrazo.ui.colours.TitleColourModel
import com.ralrazo.ui.colours.TitleColours

/**
 * Candidates closer than this to any taken colour are rejected; the check is inclusive, so a
 * distance of exactly 25.0 passes.
 */
const val MinShiftColourDistance = 25.0

fun nextShiftColour(
    theme: Theme,
    tag: EventTag?,
    existing: List<ColourLightDark>,
): ColourLightDark {
    val background = when (theme) {
        Theme.LIGHT -> ThemeColourTransformer.lightBackground
        Theme.DARK -> ThemeColourTransformer.darkBackground
    }
    // The "no_tag" placeholder tag contributes no base colour.
    val baseColour = tag?.takeIf { it.id != "no_tag" }?.colourForTheme(theme)
    val assigned = SlugColourAssigner.assign(
        background,
        baseColour,
        existing.map { it.colourForTheme(theme) },
    )
    return ColourLightDark(assigned, theme)
}

suspend fun guessShiftColour(
    name: String,
    others: List<ColourLightDark>,
    model: TitleColourModel? = TitleColours.model,
): ColourLightDark? {
    // A blank name or no available model gives no suggestion, and the model is never called.
    if (name.isBlank() || model == null) return null
    // Any failure from the model other than cancellation counts as no suggestion.
    val suggestion = try {
        model.suggest(name.trim())
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being swallowed as a
        // missing suggestion.
        throw e
    } catch (e: Throwable) {
        null
    } ?: return null
    // The main suggestion is tried before the alternatives, so it wins whenever it is distinct
    // enough.
    val candidates = listOf(suggestion.main) + suggestion.alternatives
    // Only light colours are compared; with no others, the main suggestion is always chosen.
    val chosen = firstDistinctColour(candidates, others.map { it.lightColour }) ?: return null
    return ColourLightDark(chosen, Theme.LIGHT)
}

/** Returns the first candidate whose Lab distance to every taken colour is at least [MinShiftColourDistance]. */
fun firstDistinctColour(candidates: List<Colour>, taken: List<Colour>): Colour? =
    candidates.firstOrNull { candidate ->
        taken.all { candidate.distanceLab(it) >= MinShiftColourDistance }
    }

/** CIE76 distance between two colours in CIELAB (sRGB, D65 white): about 2.3 is just noticeable. */
fun Colour.distanceLab(other: Colour): Double {
    val a = toLab()
    val b = other.toLab()
    return sqrt((a[0] - b[0]).pow(2) + (a[1] - b[1]).pow(2) + (a[2] - b[2]).pow(2))
}

private fun Colour.toLab(): DoubleArray {
    fun linear(channel: Int): Double {
        val c = channel / 255.0
        return if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }
    val r = linear(red)
    val g = linear(green)
    val bl = linear(blue)
    // sRGB to XYZ, each scaled by the D65 white point.
    val x = (0.4124 * r + 0.3576 * g + 0.1805 * bl) / 0.95047
    val y = (0.2126 * r + 0.7152 * g + 0.0722 * bl) / 1.0
    val z = (0.0193 * r + 0.1192 * g + 0.9505 * bl) / 1.08883
    fun f(t: Double) = if (t > 216.0 / 24389.0) cbrt(t) else (24389.0 / 27.0 * t + 16.0) / 116.0
    val fx = f(x)
    val fy = f(y)
    val fz = f(z)
    // For white (255,255,255), x, y and z are all about 1, giving L near 100 and a, b near 0;
    // black gives 0,0,0, so the two are about 100 apart.
    return doubleArrayOf(116.0 * fy - 16.0, 500.0 * (fx - fy), 200.0 * (fy - fz))
}
