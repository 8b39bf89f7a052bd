/*
 * Stores a new strength for one concept, keyed by its name, then reloads both screen states from
 * the settings.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.ui.colours.ColourConcept
import com.ralrazo.ui.colours.LearnedColour
import com.ralrazo.ui.colours.TitleColourSettings

internal suspend fun setConceptScore(
    settings: TitleColourSettings,
    c: ColourConcept,
    s: Double,
    concepts: MutableState<List<ColourConcept>?>,
    learned: MutableState<List<LearnedColour>?>,
) {
    // The score is passed through unchanged as strength, with no range check here.
    settings.setConcept(c.name, strength = s)
    reloadColours(settings, concepts, learned)
}
