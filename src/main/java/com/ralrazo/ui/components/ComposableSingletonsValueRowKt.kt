/*
 * Holds two preview lambdas for ValueRow, each reading the current localCalendarColors so the
 * sample rows use the active theme's accent.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import com.ralrazo.localCalendarColors

object `ComposableSingletons$ValueRowKt` {
    internal val colourRowPreview: @Composable () -> Unit = @Composable {
        val colors = localCalendarColors.current
        // The accessory slot gets a swatch dot in the accent colour.
        ValueRow("EVENT COLOUR", "#9C6B2E", {}, accessory = @Composable {
            ColourSwatchDot(colors.accent)
        })
    }

    internal val durationRowPreview: @Composable () -> Unit = @Composable {
        val colors = localCalendarColors.current
        // Uses the accent as valueColor instead of adding an accessory.
        ValueRow("DURATION", "1h", {}, valueColor = colors.accent)
    }
}
