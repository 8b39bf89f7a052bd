package com.ralrazo.ui.components

/**
 * Selection state of a variant row: whether it is ticked, whether it can be
 * changed, and the action that toggles it.
 */
data class VariantRowSelection(
    val checked: Boolean,
    val locked: Boolean = false,
    val onToggle: () -> Unit,
)
