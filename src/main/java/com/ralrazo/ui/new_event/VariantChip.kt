package com.ralrazo.ui.new_event

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * One variant in the What disclosure: its id, title and display colour.
 */
@Immutable
data class VariantChip(
    val id: String,
    val title: String,
    val colour: Color,
)
