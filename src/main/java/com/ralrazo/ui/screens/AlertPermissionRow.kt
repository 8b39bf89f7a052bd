/*
 * Describes one permission row: its state, texts and fix callback.
 */
package com.ralrazo.ui.screens

data class AlertPermissionRow(
    val name: String,
    val granted: Boolean,
    val explanation: String,
    val actionLabel: String,
    val footnote: String? = null,
    val onFix: () -> Unit,
)
