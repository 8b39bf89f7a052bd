/*
 * Immutable state for a date that repeats every yearInterval years, defaulting to the 25th of Dec
 * each year, with a policy for missing days.
 */
package com.ralrazo.ui.sheets.repeat

import com.example.cal.enums.MissingDayPolicy

data class YeardateComposerState(
    val day: Int = 25,
    val month: String = "Dec",
    val yearInterval: Int = 1,
    val policy: MissingDayPolicy = MissingDayPolicy.SKIP,
    val policyAsked: Boolean = false,
)
