package com.ralrazo.nl.draft

import kotlinx.serialization.Serializable

/**
 * A time zone choice: a display label and the zone it stands for.
 */
@Serializable
data class TimeZoneChoiceJson(
    val label: String,
    val zone: String,
)
