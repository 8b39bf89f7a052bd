package com.ralrazo.dates

import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

/**
 * Number of days from this date to [end], counting both ends.
 */
internal fun LocalDate.daysUntilInclusive(end: LocalDate): Int =
    daysUntil(end) + 1
