package com.ralrazo.ui.screens.variant_event

/**
 * An extra action a hosting screen can add to the shift sheet: its [label],
 * whether it's [enabled], and what happens [onClick].
 */
data class VariantFormAction(
    val label: String,
    val enabled: Boolean,
    val onClick: () -> Unit
)
