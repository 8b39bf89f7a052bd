package com.ralrazo.nl.draft

import kotlinx.serialization.Serializable

/**
 * The structured time-zone reply: the plainly-worded [said] plus the candidate [choices].
 */
@Serializable
data class TimeZoneChoicesJson(
    val said: String,
    val choices: List<TimeZoneChoiceJson>,
)
