package com.ralrazo.ui.components.tags

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.groundEdgeFor

/**
 * A tag colour resolved into the values a chip paints with: its [fill], text ([ink]) deepened
 * until it clears a minimum contrast against that fill, and an optional [edge] tone chosen for the
 * theme.
 */
@Immutable
class TagChipPaint private constructor(
    val fill: Color,
    val ink: Color,
    val edge: Color?,
) {
    companion object {
        /**
         * Minimum contrast ratio, 4.5:1, that chip text must reach against its own fill.
         */
        private const val InkContrast = 4.5

        fun of(colour: Colour, theme: ThemeColourTransformer.Theme): TagChipPaint {
            // Ink starts from the fill colour itself and is adjusted until it reaches that ratio
            // against the same fill.
            val ink = ThemeColourTransformer.withMinimumContrast(colour, colour, InkContrast)
            return TagChipPaint(
                colour.asComposeColor(),
                ink.asComposeColor(),
                groundEdgeFor(colour, theme)?.asComposeColor(),
            )
        }
    }
}
