package com.ralrazo.locale

/**
 * Resolved month and weekday name table.
 */
private data class ResolvedLocaleNames(
    val months: Map<String, String>,
    val weekdays: Map<String, String>,
)
