package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * Which side of a short band its title hangs on.
 */
enum class ShortBandTitleSide {
    /**
     * There are exactly two values, so callers can treat the side as binary.
     */
    Left,
    Right,
}
