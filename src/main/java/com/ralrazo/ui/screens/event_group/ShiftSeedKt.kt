@file:JvmName("ShiftSeedKt")

package com.ralrazo.ui.screens.event_group

import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.SlugColourAssigner
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme
import com.ralrazo.ui.colours.TitleColourModel
import com.ralrazo.ui.colours.TitleColours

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
    // A blank name or missing model yields no guess.
    if (name.isBlank() || model == null) return null
    // Any failure from the model counts as no suggestion.
    val suggestion = try {
        model.suggest(name.trim())
    } catch (e: Throwable) {
        null
    } ?: return null
    // The main suggestion is tried before the alternatives, in order.
    val candidates = listOf(suggestion.main) + suggestion.alternatives
    // Distinctness is checked against light variants only, so the result is built for the light
    // theme.
    val chosen = firstDistinctColour(candidates, others.map { it.lightColour }) ?: return null
    return ColourLightDark(chosen, Theme.LIGHT)
}

/** Returns the first candidate whose Lab distance to every taken colour is at least [MinShiftColourDistance]. */
fun firstDistinctColour(candidates: List<Colour>, taken: List<Colour>): Colour? =
    candidates.firstOrNull { candidate ->
        taken.all { candidate.distanceLab(it) >= MinShiftColourDistance }
    }
