/*
 * Has the settings store reset its concepts, then refreshes both Compose states; both steps
 * suspend in turn.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.ui.colours.ColourConcept
import com.ralrazo.ui.colours.LearnedColour
import com.ralrazo.ui.colours.TitleColourSettings

/**
 * Reset every concept, then reload the screen state.
 */
internal suspend fun resetConcepts(
    settings: TitleColourSettings,
    concepts: MutableState<List<ColourConcept>?>,
    learned: MutableState<List<LearnedColour>?>,
) {
    settings.resetConcepts()
    // Reloading only after the reset, so the lists cannot show values from before it.
    reloadColours(settings, concepts, learned)
}
