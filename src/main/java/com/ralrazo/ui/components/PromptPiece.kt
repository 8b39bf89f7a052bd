package com.ralrazo.ui.components

/** One run of an event prompt, drawn in [style]. */
data class PromptPiece(val text: String, val style: PromptStyle = PromptStyle.Plain)
