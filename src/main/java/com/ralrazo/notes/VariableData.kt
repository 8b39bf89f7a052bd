package com.ralrazo.notes

/**
 * One node of the render context: a human [description], a display [example], and the actual
 * [data].
 */
data class VariableData(
    val description: String,
    val example: String,
    val data: Any?,
)
