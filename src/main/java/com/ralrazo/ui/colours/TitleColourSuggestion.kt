package com.ralrazo.ui.colours

/**
 * A ranked learned suggestion: the main colour followed by its
 * alternatives.
 */
data class TitleColourSuggestion(
    val main: Colour,
    val alternatives: List<Colour> = emptyList(),
) {
    companion object {
        /**
         * A suggested colour for the given theme. Light keeps the colour;
         * dark takes the transformer's dark variant.
         */
        fun forTheme(colour: Colour, theme: ThemeColourTransformer.Theme): Colour =
            when (theme) {
                ThemeColourTransformer.Theme.LIGHT -> colour
                // The input is treated as a light-theme colour, so the dark theme gets its
                // dark-mode counterpart.
                ThemeColourTransformer.Theme.DARK -> ThemeColourTransformer.createThemeColour(
                    colour,
                    ThemeColourTransformer.Theme.LIGHT,
                ).darkModeColour
            }
    }
}
