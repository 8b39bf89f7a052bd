/*
 * Sealed: a face is a shift, a day-off code, or Add.
 */
package com.ralrazo.ui.screens.event_group

internal sealed interface KeyFace {
    data class Shift(val key: ShiftKey) : KeyFace
    data class DayOff(val code: String) : KeyFace
    data object Add : KeyFace
}
