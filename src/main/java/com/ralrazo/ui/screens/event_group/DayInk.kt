package com.ralrazo.ui.screens.event_group

import androidx.compose.ui.graphics.Color

/** The colour a day is drawn in, with the worst contrast it reaches. */
internal data class DayInk(
    val colour: Color,
    val worstContrast: Float,
)
