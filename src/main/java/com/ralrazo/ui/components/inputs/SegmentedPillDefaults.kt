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
        // The selected label uses the accent color; the others are muted.
        return SegmentedPillColors(
            trackColor = palette.surface2,
            thumbColor = palette.surface,
            thumbBorderColor = palette.border,
            activeTextColor = palette.accent,
            inactiveTextColor = palette.muted,
            subLabelColor = palette.faint,
        )
    }
}
