package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.graphics.Color

/** The colours a block is drawn with. */
data class BlockColours(val fill: Color, val text: Color, val border: Color)
