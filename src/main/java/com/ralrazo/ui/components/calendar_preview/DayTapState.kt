/*
 * Tap states for a day, visible only within this module: none, addition, exclusion.
 */
package com.ralrazo.ui.components.calendar_preview

internal enum class DayTapState {
    NONE, ADDITION, EXCLUSION
}
