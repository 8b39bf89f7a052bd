/*
 * Pairs a calendar date with a flag marking it excluded or added.
 */
package com.ralrazo.ui.components.calendar_preview

import kotlinx.datetime.LocalDate

data class DateOverride(
    val date: LocalDate,
    val isExclusion: Boolean
)
