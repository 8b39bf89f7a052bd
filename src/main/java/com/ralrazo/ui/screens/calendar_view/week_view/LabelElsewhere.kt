package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * A label that is drawn away from its own block.
 *
 * @property prevEndHour end hour of the left neighbour.
 * @property nextStartHour start hour of the right neighbour.
 */
class LabelElsewhere(
    val lane: Int,
    val mode: LabelMode,
    val prevEndHour: Float,
    val nextStartHour: Float,
)
