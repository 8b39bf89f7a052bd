/*
 * Immutable legend item: a label plus optional colours, text, and flags that mark today or an
 * occurrence.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.ui.graphics.Color

data class LegendEntry(
    val label: String,
    val color: Color?,
    val secondaryColor: Color? = null,
    val text: String? = null,
    val markColour: Color? = null,
    val isToday: Boolean = false,
    val isOccurrence: Boolean = false
)
