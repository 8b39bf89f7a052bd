package com.ralrazo.ui.screens

import androidx.compose.ui.graphics.Color
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor

/**
 * Paint for a row, derived entirely from the row's own colour and the theme.
 *
 * [wash] is the colour at a low alpha. [stroke] is the colour pushed until it reaches a contrast of
 * 3 against the theme background. [outline] is that pushed colour when the original colour's
 * contrast against the background is below 2, and otherwise the colour at a medium alpha.
 */
class RowPaint private constructor(
    val wash: Color,
    val outline: Color,
    val stroke: Color,
) {
    companion object {
        private const val WashInvisibleBelow = 2.0
        private const val StrokeContrast = 3.0

        fun of(colour: Colour, theme: ThemeColourTransformer.Theme): RowPaint {
            // Any theme other than DARK takes the light background and the light alphas.
            val dark = theme == ThemeColourTransformer.Theme.DARK
            val ground =
                if (dark) ThemeColourTransformer.darkBackground else ThemeColourTransformer.lightBackground
            // The stroke is always the pushed colour; the outline shares it only when the raw
            // colour's contrast is below 2.
            val pushed =
                asComposeColor(ThemeColourTransformer.withMinimumContrast(colour, ground, StrokeContrast))
            val base = asComposeColor(colour)
            val outline =
                if (ThemeColourTransformer.contrastRatio(colour, ground) < WashInvisibleBelow) {
                    pushed
                } else {
                    base.copy(alpha = if (dark) 0.32f else 0.38f)
                }
            return RowPaint(
                wash = base.copy(alpha = if (dark) 0.08f else 0.11f),
                outline = outline,
                stroke = pushed,
            )
        }
    }
}
