package com.ralrazo.ui.colours

/**
 * A colour as it shows in the light and in the dark theme.
 *
 * Only what the domain model needs of the theme's colour pair; the theme's own declaration
 * replaces this file.
 */
data class ColourLightDark(val lightColour: Colour, val darkColour: Colour)
