package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.unit.TextUnit

/** A day label's text together with the font size and letter spacing it is drawn at. */
data class DayLabelFit(
    val text: String,
    val fontSize: TextUnit,
    val letterSpacing: TextUnit
)
