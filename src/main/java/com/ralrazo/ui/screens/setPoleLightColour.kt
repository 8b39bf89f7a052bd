package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourConcept
import com.ralrazo.ui.colours.ColourConceptPole
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.LearnedColour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.TitleColourSettings

/**
 * Pin the light variant of [c] under [theme] onto one pole of a concept,
 * then reload the screen state.
 */
internal suspend fun setPoleLightColour(
    settings: TitleColourSettings?,
    concept: ColourConcept,
    pole: ColourConceptPole,
    c: Colour,
    theme: ThemeColourTransformer.Theme,
    concepts: MutableState<List<ColourConcept>?>,
    learned: MutableState<List<LearnedColour>?>,
) {
    // Only the light variant of c under theme is stored; when settings is null the write is
    // skipped.
    settings?.setPoleColour(
        concept.name,
        pole.name,
        ColourLightDark(c, theme).lightColour,
    )
    // This runs even when settings is null, passing null on to reload.
    reloadColours(settings, concepts, learned)
}
