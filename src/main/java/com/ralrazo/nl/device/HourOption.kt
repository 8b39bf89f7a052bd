/*
 * Groups a label, a clock string and a JSON object as one option.
 */
package com.ralrazo.nl.device

import kotlinx.serialization.json.JsonObject

internal class HourOption(
    val label: String,
    val clock: String,
    val item: JsonObject,
)
