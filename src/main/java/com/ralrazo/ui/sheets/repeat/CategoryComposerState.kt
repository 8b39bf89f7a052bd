/*
 * Immutable pair of strings: category starts empty, member starts as "Any".
 */
package com.ralrazo.ui.sheets.repeat

data class CategoryComposerState(
    val category: String = "",
    val member: String = "Any",
)
