/*
 * Immutable day-of-month repeat settings; defaults count day 16 from "start", every month, with
 * SKIP policy not yet asked.
 */
package com.ralrazo.ui.sheets.repeat

import com.example.cal.enums.MissingDayPolicy

data class MonthdayComposerState(
    val dayFrom: String = "start",
    val day: Int = 16,
    val monthInterval: Int = 1,
    val policy: MissingDayPolicy = MissingDayPolicy.SKIP,
    val policyAsked: Boolean = false,
)
