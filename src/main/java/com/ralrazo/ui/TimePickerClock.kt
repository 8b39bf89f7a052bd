package com.ralrazo.ui

import androidx.compose.runtime.Immutable

// Time-picker clock mode: 12-hour when uses12Hour is set, otherwise 24-hour
@Immutable
class TimePickerClock(val uses12Hour: Boolean)

/** [LocalTimePickerClock] under the name other screens use. */
val localTimePickerClock = LocalTimePickerClock
