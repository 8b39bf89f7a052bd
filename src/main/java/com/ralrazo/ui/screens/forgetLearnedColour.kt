/*
 * Makes the settings forget a learned colour by its word, then reloads the concepts and learned
 * states so the screen shows the change.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.ui.colours.ColourConcept
import com.ralrazo.ui.colours.LearnedColour
import com.ralrazo.ui.colours.TitleColourSettings

internal suspend fun forgetLearnedColour(
    settings: TitleColourSettings,
    l: LearnedColour,
    concepts: MutableState<List<ColourConcept>?>,
    learned: MutableState<List<LearnedColour>?>,
) {
    settings.forget(l.word)
    reloadColours(settings, concepts, learned)
}
