package com.ralrazo.dsl

import kotlinx.datetime.LocalDate

/**
 * How a rule currently ends: on a date, or after a number of occurrences.
 */
sealed interface EndQuestion {
    /**
     * Both cases carry the end as it stands now, so callers can read it without matching the
     * subtype.
     */
    val currentEnd: LocalDate

    data class OnDate(override val currentEnd: LocalDate) : EndQuestion
    data class AfterCount(
        override val currentEnd: LocalDate,
        val remaining: Int,
        /** End date after the remaining occurrences, if known. */
        val newEnd: LocalDate?,
    ) : EndQuestion
}
