/*
 * Pairs a footer label with the callback invoked when it is clicked.
 */
package com.ralrazo.ui.screens.setup_wizard.components

data class FooterAction(val label: String, val onClick: () -> Unit)
