/*
 * Holds a tag's name, its hex value, and whether it starts switched on.
 */
package com.ralrazo.ui.screens.setup_wizard.components

data class DefaultTag(val name: String, val hex: String, val defaultOn: Boolean)
