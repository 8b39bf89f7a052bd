package com.ralrazo.ui.calendar.title

/** A word of a title, before any truncation. */
data class TitleWord(
    val text: String,
    val role: TitleWordRole = TitleWordRole.Title,
)
