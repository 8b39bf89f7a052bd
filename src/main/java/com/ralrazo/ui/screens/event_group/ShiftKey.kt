package com.ralrazo.ui.screens.event_group

import androidx.compose.ui.graphics.Color

/**
 * A shift as the rota grid shows it: its id, name, code and colour.
 */
data class ShiftKey(
    val id: String,
    val name: String,
    val code: String,
    val colour: Color,
)
