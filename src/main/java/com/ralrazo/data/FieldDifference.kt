package com.ralrazo.data

/** One field whose value differs between two versions, with both sides as text. */
data class FieldDifference(
    val field: String,
    val ours: String,
    val theirs: String,
)
