package com.ralrazo.ui.screens.base_event

import com.ralrazo.models.EventSeries

/** The single floating UNDO after applying a rule change. */
data class UndoableChange(
    val message: String,
    /** The series as it was before the change. */
    val before: EventSeries,
    val serial: Int,
)
