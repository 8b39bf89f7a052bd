package com.ralrazo.ui.calendar.title

/** One word of a title as it is drawn. */
data class DrawnWord(
    val text: String,
    val role: TitleWordRole,
    val lettersKept: Int,
    val isCut: Boolean,
    val isDropped: Boolean = false
)
