package com.ralrazo.nl.draft

import kotlinx.serialization.Serializable

/**
 * More than one date could be meant; the possible readings are listed for
 * the person to choose from.
 */
@Serializable
data class DateChoicesJson(
    /** What the input said. */
    val said: String,
    val choices: List<DateChoiceJson>,
)
