package com.ralrazo.ui.components

import androidx.compose.ui.graphics.Color

/** One event of a [DeleteFamily]. */
data class DeleteFamilyMember(
    val title: String,
    val colour: Color,
    /** The plain-English description of the event's rule. Optional. */
    val summary: String = "",
    /** The start time, or null when it is not shown. */
    val time: String? = null,
)
