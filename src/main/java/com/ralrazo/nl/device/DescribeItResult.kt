package com.ralrazo.nl.device

import kotlinx.serialization.json.JsonObject

/** Full-pipeline result of describe-it.
 *
 *  - [unread] = spans that could not be read (`span → types`).
 *  - [flags]  = advisory one-liners.
 *  - [hourQuestion] = a question for the user about an ambiguous hour, or null. */
internal class DescribeItResult(
    val item: JsonObject,
    val unread: Map<String, List<String>>,
    val flags: List<String>,
    val hourQuestion: HourQuestion? = null,
)
