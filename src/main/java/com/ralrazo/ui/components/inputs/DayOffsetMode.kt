/*
 * Four modes, allowing minus days, plus days, both, or neither.
 */
package com.ralrazo.ui.components.inputs

enum class DayOffsetMode {
    ALLOW_MINUS_DAYS,
    ALLOW_PLUS_DAYS,
    ALLOW_BOTH_DAYS,
    DONT_ALLOW_DAYS
}
