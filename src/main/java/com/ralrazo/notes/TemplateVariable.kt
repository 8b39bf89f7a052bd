package com.ralrazo.notes

/** One `{{...}}` leaf: its dotted path, a human description and a display example. */
data class TemplateVariable(
    val path: String,
    val description: String,
    val example: String,
)
