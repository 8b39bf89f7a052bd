/*
 * Holds the said text with an optional matched zone or candidate choices.
 */
package com.ralrazo.nl.device

data class ZoneFound(val said: String, val zone: String? = null, val choices: List<ZoneChoice>? = null)
