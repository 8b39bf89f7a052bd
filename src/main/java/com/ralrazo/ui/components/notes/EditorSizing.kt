package com.ralrazo.ui.components.notes

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Sizing mode for the editor body. */
sealed interface EditorSizing {
    /** Fill the available height. */
    data object Fill : EditorSizing

    /** Grow with content up to [maxHeight]. */
    data class Grow(val maxHeight: Dp = 320.dp) : EditorSizing
}
