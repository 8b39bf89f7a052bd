/*
 * Turns one concept on or off in the settings by its name, then reloads the concepts and learned
 * lists into their Compose states.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.ui.colours.ColourConcept
import com.ralrazo.ui.colours.LearnedColour
import com.ralrazo.ui.colours.TitleColourSettings

internal suspend fun setConceptEnabled(
    settings: TitleColourSettings,
    c: ColourConcept,
    on: Boolean,
    concepts: MutableState<List<ColourConcept>?>,
    learned: MutableState<List<LearnedColour>?>,
) {
    settings.setConcept(c.name, on = on)
    // Called after the write so the reloaded lists include the new flag.
    reloadColours(settings, concepts, learned)
}
