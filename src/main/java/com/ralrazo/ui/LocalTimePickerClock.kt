package com.ralrazo.ui

import androidx.compose.runtime.compositionLocalOf

/** The time-picker clock mode (12/24h); defaults to 24-hour. */
val LocalTimePickerClock = compositionLocalOf<TimePickerClock> { TimePickerClock(uses12Hour = false) }
