/*
 * Holds one nth-weekday repeat setting as an immutable value; its defaults are 1st Mon, monthly,
 * interval one, byWeek off.
 */
package com.ralrazo.ui.sheets.repeat

data class NthweekdayComposerState(
    val ordinal: String = "1st",
    val day: String = "Mon",
    val period: String = "month",
    val monthInterval: Int = 1,
    val yearInterval: Int = 1,
    val byWeek: Boolean = false,
)
