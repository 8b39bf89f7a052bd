package com.ralrazo.models

import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer

/** The series drawn in [colour] as picked while [theme] showed, with its pair for the other theme worked out. */
fun EventSeries.withPickedColour(colour: Colour, theme: ThemeColourTransformer.Theme): EventSeries =
    copy(eventColour = ThemeColourTransformer.createThemeColour(colour, theme))
