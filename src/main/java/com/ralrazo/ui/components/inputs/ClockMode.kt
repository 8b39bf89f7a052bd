package com.ralrazo.ui.components.inputs

/**
 * The clock mode shown in the picker's header strip.
 */
enum class ClockMode(val label: String) {
    TwentyFour("24 Hour"),
    AM("AM"),
    PM("PM"),
    ;

    companion object {
        /**
         * The mode the picker shows when a keypad entry begins, given the mode
         * shown just before: [TwentyFour] stays [TwentyFour]; otherwise [AM] or
         * [PM] is chosen from [hour].
         */
        fun opening(last: ClockMode, hour: Int): ClockMode = when {
            // Checked before the hour, so 24-hour display persists for any hour. Hours 12 and
            // above open as PM.
            last == TwentyFour -> TwentyFour
            hour < 12 -> AM
            else -> PM
        }
    }
}
