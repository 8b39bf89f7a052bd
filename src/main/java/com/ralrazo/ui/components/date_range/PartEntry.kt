package com.ralrazo.ui.components.date_range

/**
 * The state of one segment being typed: which part it is and the digits keyed so far.
 */
internal data class PartEntry(
    val part: DatePart,
    val digits: String = "",
)
