package com.ralrazo.dsl

import kotlinx.datetime.LocalDate

/**
 * A rule paired with its range: the [dslRule] text, its inclusive [startDate]
 * and [endDate] (null for open-ended), and an optional [occurrenceLimit].
 */
data class BoundedRule(
    val dslRule: String,
    val startDate: LocalDate,
    val endDate: LocalDate?,
    val occurrenceLimit: Int? = null,
)
