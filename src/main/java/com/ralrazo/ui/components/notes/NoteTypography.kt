package com.ralrazo.ui.components.notes

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Notes-mode layout metrics: the visual measurements every note surface shares.
 */
object NoteTypography {

    /** Body text size in the editor. */
    val BodySize = 15.sp

    /** Body line height in the editor, as a multiple of the font size. */
    val LineHeight = 1.5.em

    /** Heading sizes relative to [BodySize] for `#`..`######`. */
    val HeadingScale = listOf(2.0f, 1.5f, 1.17f, 1.12f, 0.83f, 0.75f)

    /** Vertical gap between rendered blocks. */
    val BlockGap = 7.dp

    /** Per-level indentation of the editor's raw source lines. */
    const val EditorListIndent = 12

    /**
     * Fixed-height slot between blocks where a block's inline-edit strip
     * appears.
     */
    val EditStripHeight = 20.dp

    /** Gap between the page title and the first body line — page-like margin. */
    val TopMargin = 26.dp

    /** Horizontal page margin. */
    val SideMargin = 20.dp
}
