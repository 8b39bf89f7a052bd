package com.ralrazo.ui.components.inputs

import androidx.compose.runtime.Composable
import com.ralrazo.LocalCalendarColors

/**
 * Built-in colors for the segmented pill, taken from the calendar palette. Pass
 * [SegmentedPillColors] to the pill to override any of these.
 */
public object SegmentedPillDefaults {
    @Composable
    public fun colors(): SegmentedPillColors {
        // Reading the palette from the composition makes these defaults follow whichever calendar
        // palette is current.
        val palette = LocalCalendarColors.current
        // Selected and pressed content both use the accent color, so pressing looks like
        // selection.
        return SegmentedPillColors(
            trackGlass = palette.surface2,
            highlightGlass = palette.surface,
            selectedContent = palette.accent,
            pressedContent = palette.accent,
            content = palette.muted,
            disabledContent = palette.faint,
        )
    }
}
