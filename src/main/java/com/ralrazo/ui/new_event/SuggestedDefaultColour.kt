package com.ralrazo.ui.new_event

import com.ralrazo.data.EventRepository
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer

/**
 * The colour suggested for a new event: the default colour for [theme],
 * looked up through [repository].
 */
suspend fun suggestedDefaultColour(
    theme: ThemeColourTransformer.Theme,
    repository: EventRepository,
): Colour = getDefaultColour(theme, repository)
