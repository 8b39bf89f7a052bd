package com.ralrazo.ui.components.inputs

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Color bundle for the pill chrome: track, thumb face and border, and the
 * active, inactive and sub-label text colors.
 */
@Immutable
data class SegmentedPillColors(
    val trackColor: Color,
    val thumbColor: Color,
    val thumbBorderColor: Color,
    val activeTextColor: Color,
    val inactiveTextColor: Color,
    val subLabelColor: Color,
)
