/*
 * Clears the stored colour for one pole of a concept. It then refreshes the concepts and learned
 * states, so the screen shows the change.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.ui.colours.ColourConcept
import com.ralrazo.ui.colours.ColourConceptPole
import com.ralrazo.ui.colours.LearnedColour
import com.ralrazo.ui.colours.TitleColourSettings

internal suspend fun clearPoleColour(
    settings: TitleColourSettings,
    c: ColourConcept,
    p: ColourConceptPole,
    concepts: MutableState<List<ColourConcept>?>,
    learned: MutableState<List<LearnedColour>?>,
) {
    // Passing null instead of a colour, keyed by the concept and pole names.
    settings.setPoleColour(c.name, p.name, null)
    reloadColours(settings, concepts, learned)
}
