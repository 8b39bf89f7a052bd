/*
 * Passes name and others unchanged to guessShiftColour, returning its nullable colour.
 */
package com.ralrazo.ui.screens.event_group

import com.ralrazo.ui.colours.ColourLightDark

internal suspend fun nameShiftsStepGuess(
    name: String,
    others: List<ColourLightDark>,
): ColourLightDark? = guessShiftColour(name, others)
