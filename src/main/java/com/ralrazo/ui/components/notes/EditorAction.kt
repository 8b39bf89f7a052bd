/*
 * Holds an action's id and glyph with five style flags, each false unless set.
 */
package com.ralrazo.ui.components.notes

data class EditorAction(
    val id: String,
    val glyph: String,
    val serif: Boolean = false,
    val italic: Boolean = false,
    val mono: Boolean = false,
    val strike: Boolean = false,
    val caret: Boolean = false,
)
