/*
 * Supplies a preview lambda that draws three HeldEdgeTab composables inside one 160 by 100 dp Box,
 * all showing the same sample event. previewEventInstance builds that 45-minute sample at hour 13,
 * blockColoursOf turns it into light-theme colours, and every tab shares that instance, those
 * colours, the body font from LocalBodyFontFamily and a no-op tap handler.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.data_classes.minutes
import com.ralrazo.ui.colours.ThemeColourTransformer

internal object `ComposableSingletons$HeldEdgeKt` {
    internal val heldTabsPreview: @Composable () -> Unit = {
        val sample = previewEventInstance(id = "held-gym", title = "Volunteering", hour = 13, duration = minutes(45))
        val sampleColours = blockColoursOf(sample, ThemeColourTransformer.Theme.LIGHT)
        // Preview area holding one earlier tab and two stacked later tabs.
        Box(
            modifier = Modifier.width(160.dp).height(100.dp),
        ) {
            // Earlier-side tab with slide 1f, more 0 and flat false, the only non-flat tab in this
            // preview.
            HeldEdgeTab(
                tab = HeldTab(1, HeldSide.Earlier, 0f, 4f, 34f, 63f, slide = 1f, more = 0, flat = false),
                instance = sample,
                colours = sampleColours,
                inter = LocalBodyFontFamily.current,
                onTap = {},
            )
            // Later-side tab with more set to 1, matching the next tab in side, first, third and
            // fourth floats.
            HeldEdgeTab(
                tab = HeldTab(2, HeldSide.Later, 96f, 4f, 64f, 30f, slide = 1f, more = 1, flat = true),
                instance = sample,
                colours = sampleColours,
                inter = LocalBodyFontFamily.current,
                onTap = {},
            )
            // Differs from the tab above only in its second float (37f instead of 4f), slide
            // halved to 0.5f and more 0.
            HeldEdgeTab(
                tab = HeldTab(3, HeldSide.Later, 96f, 37f, 64f, 30f, slide = 0.5f, more = 0, flat = true),
                instance = sample,
                colours = sampleColours,
                inter = LocalBodyFontFamily.current,
                onTap = {},
            )
        }
    }
}
