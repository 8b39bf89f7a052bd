package com.ralrazo.ui.components

/**
 * A delivery problem to surface: the dialog copy, a short inline note, and
 * the one recovery step.
 */
data class AlertDeliveryProblem(
    val dialogTitle: String,
    val dialogBody: String,
    val note: String,
    val onFix: () -> Unit,
)
