/*
 * Holds two optional end limits, an end date and an occurrence limit, both null by default.
 */
package com.ralrazo.ui.sheets.repeat

import kotlinx.datetime.LocalDate

data class RepeatEnds(
    val endDate: LocalDate? = null,
    val occurrenceLimit: Int? = null,
)
