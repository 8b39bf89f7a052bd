/*
 * Pairs a value of any type with its label and an optional example.
 */
package com.ralrazo.ui.components.inputs

data class DropdownOption<T>(
    val value: T,
    val label: String,
    val example: String? = null
)
