package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.DrawableResource

/** The words of one event's block. */
class BlockWords(
    val title: AnnotatedString,
    val range: String,
    val start: String,
    val place: String?,
    val glyph: DrawableResource,
    val marks: List<BlockMark>,
)
