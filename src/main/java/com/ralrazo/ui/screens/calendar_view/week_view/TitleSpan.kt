package com.ralrazo.ui.screens.calendar_view.week_view

// Horizontal extent of a title label.
data class TitleSpan(val start: Float, val end: Float)
