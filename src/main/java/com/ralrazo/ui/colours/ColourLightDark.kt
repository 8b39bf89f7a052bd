package com.ralrazo.ui.colours

import kotlinx.serialization.Serializable

/**
 * A colour as shown in each theme: [lightColour] on the light ground and
 * [darkColour] on the dark one.
 */
@Serializable
data class ColourLightDark(
    val lightColour: Colour,
    val darkColour: Colour,
) {
    private constructor(themeColour: ThemeColourTransformer.ThemeColour) :
        this(themeColour.lightModeColour, themeColour.darkModeColour)

    /**
     * A pair made from one colour picked while [theme] was showing: that
     * theme keeps it, the other theme gets the transformer's counterpart.
     */
    constructor(colour: Colour, theme: ThemeColourTransformer.Theme) :
        this(ThemeColourTransformer.createThemeColour(colour, theme))

    /** The colour to draw with in [theme]. */
    fun colourForTheme(theme: ThemeColourTransformer.Theme): Colour = when (theme) {
        ThemeColourTransformer.Theme.LIGHT -> lightColour
        ThemeColourTransformer.Theme.DARK -> darkColour
    }
}
