package com.ralrazo.nl.device

/** Result of resolving a date expression: either a single date, or an ambiguity. */
data class ResolvedDate(val date: String? = null, val choices: List<RelativeChoice>? = null, val by: Boolean = false)
