/*
 * Links a tapped row to onChoose: the handler pairs the given zone id with its row's place, and
 * pick clears focus and hides the keyboard before reporting the choice.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ZonePickHandler(
    private val row: ZoneSearchRow,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onChoose: (ZoneChoice) -> Unit
) : (String) -> Unit {
    override fun invoke(zone: String) {
        pick(focusManager, keyboard, onChoose, ZoneChoice(zone, row.place))
    }
}

/** Ends the search typing, then hands [choice] on. */
private fun pick(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onChoose: (ZoneChoice) -> Unit,
    choice: ZoneChoice,
) {
    focusManager.clearFocus()
    keyboard?.hide()
    onChoose(choice)
}
