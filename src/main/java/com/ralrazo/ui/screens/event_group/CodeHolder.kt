/*
 * Bundles an id, name and code string, compared by value.
 */
package com.ralrazo.ui.screens.event_group

data class CodeHolder(
    val id: String,
    val name: String,
    val code: String
)
