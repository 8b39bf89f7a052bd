package com.ralrazo.ui.components.inputs

/**
 * The segments of the clock mode toggle.
 */
internal enum class ClockSegment(val label: String) {
    /**
     * Labels match those of ClockMode, entry for entry, in the same order.
     */
    TwentyFourHour("24 Hour"),
    Am("AM"),
    Pm("PM"),
}
