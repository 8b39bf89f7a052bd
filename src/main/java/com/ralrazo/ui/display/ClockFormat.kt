package com.ralrazo.ui.display

/** How the user reads clock times: a 12-hour clock with AM/PM, or a 24-hour clock. */
enum class ClockFormat {
    TwelveHour,
    TwentyFourHour,
}
