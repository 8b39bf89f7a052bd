package com.ralrazo.models

import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer

/** The series drawn in [colour] as picked while [theme] showed, with its pair for the other theme worked out. */
fun EventSeries.withPickedColour(colour: Colour, theme: ThemeColourTransformer.Theme): EventSeries =
    copy(eventColour = ColourLightDark(colour, theme))

/** The tag's colour as [theme] shows it: its dark-mode colour in a dark theme, else its light one. */
fun EventTag.colourForTheme(theme: ThemeColourTransformer.Theme): Colour =
    if (theme == ThemeColourTransformer.Theme.LIGHT) lightModeColour else darkModeColour
