package com.ralrazo.ui.screens.calendar_view.week_view

/** Measured sizes of the parts of one event's block. */
data class BlockMeasures(
    val title: Float,
    val start: Float,
    val range: Float,
    val icon: Float,
    val place: Float?,
    val marks: Float?,
    val gap: Float = 6f,
    val pin: Float = 16f,
)
