/*
 * Holds one shift's editable fields, with a fresh id by default; whitespace-only names count as
 * unnamed.
 */
package com.ralrazo.ui.screens.event_group

import com.ralrazo.helper.Uuid
import com.ralrazo.ui.colours.ColourLightDark

data class ShiftSeed(
    val id: String = Uuid.generate(),
    val name: String = "",
    val colour: ColourLightDark,
    val colourIsAuto: Boolean = true,
    val code: String = "",
) {
    val isNamed: Boolean get() = name.isNotBlank()
}
