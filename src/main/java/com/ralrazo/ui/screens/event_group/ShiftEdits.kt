package com.ralrazo.ui.screens.event_group

/**
 * The result of the shift-pattern editor: the [shifts] and the
 * [daysOffCode].
 */
data class ShiftEdits(val shifts: List<ShiftSeed>, val daysOffCode: String)
