package com.ralrazo.ui.components

import androidx.compose.ui.graphics.Color

/** A labelled, coloured action choice. */
class ConfirmChoice(
    val label: String,
    val colour: Color,
    val onClick: () -> Unit,
)
