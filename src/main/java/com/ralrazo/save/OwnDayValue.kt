package com.ralrazo.save

import kotlinx.datetime.LocalDate

/** One of a customised day's own values for a field, with the day's date. */
data class OwnDayValue(
    val date: LocalDate,
    /** The text itself, or null when the field's value cannot be named (a colour). */
    val value: String?,
)
