package com.ralrazo.ui.components.notes

import androidx.compose.ui.graphics.vector.ImageVector

import com.mohamedrejeb.richeditor.model.RichTextState

/**
 * One formatting command for the notes toolbar.
 *
 * @property label The text shown on the button.
 * @property icon An optional leading icon for the button.
 * @property isActive Reports whether the formatting currently applies to the selection; highlights
 *   the button.
 * @property onApply Run with the current editor state when the button is used; may be null.
 */
data class ToolbarButton(
    val label: String,
    val icon: ImageVector? = null,
    val isActive: (RichTextState) -> Boolean = { false },
    val onApply: ((RichTextState) -> Unit)? = null,
)
