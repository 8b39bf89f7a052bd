package com.ralrazo.locale

/**
 * Resolved month and weekday name table.
 */
internal data class ResolvedLocaleNames(
    val months: Map<String, String>,
    val weekdays: Map<String, String>,
)
