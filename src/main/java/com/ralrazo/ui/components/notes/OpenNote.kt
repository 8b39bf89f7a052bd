package com.ralrazo.ui.components.notes

import androidx.compose.runtime.Composable

/**
 * One way to open a note file: its label, the action that starts it, and the
 * sheets it shows.
 */
class OpenNote(
    val label: String,
    val start: () -> Unit,
    val sheets: @Composable () -> Unit,
)
