/*
 * Carries item JSON; flags default to empty, hour question to null.
 */
package com.ralrazo.nl.describe

data class DescribeItResponse(
    val itemJson: String,
    val flags: List<String> = emptyList(),
    val hourQuestion: DescribedHourQuestion? = null,
)
