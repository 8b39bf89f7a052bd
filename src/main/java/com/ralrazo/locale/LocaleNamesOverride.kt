package com.ralrazo.locale

import kotlinx.serialization.Serializable

/**
 * Per-locale override of month/weekday names. Both maps default to empty.
 */
@Serializable
data class LocaleNamesOverride(
    val months: Map<String, String> = emptyMap(),
    val weekdays: Map<String, String> = emptyMap(),
)
