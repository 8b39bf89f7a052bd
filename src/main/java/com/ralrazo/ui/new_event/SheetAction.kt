/*
 * Pairs a display label with the callback to run when it is clicked.
 */
package com.ralrazo.ui.new_event

data class SheetAction(val label: String, val onClick: () -> Unit)
