package com.ralrazo.ui.screens.base_event.variants

/** The pair of hours the list row should display for a [EventSeries]. */
data class RowHours(val start: String, val end: String)
