package com.ralrazo.ui.new_event

import kotlinx.datetime.LocalDate

/**
 * A concrete date together with the [DateReading] that yields it.
 */
data class DateChoice(
    val reading: DateReading,
    val date: LocalDate,
)
