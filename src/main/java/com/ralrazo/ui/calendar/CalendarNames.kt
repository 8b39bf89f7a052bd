package com.ralrazo.ui.calendar

import androidx.compose.ui.unit.Dp

// Calendar values under the names other screens write. A file of their own, since a top-level
// property's JVM getter takes its name from the property (getEndInset for EndInset and endInset).

/** [LocalClockZone]. */
val localClockZone = LocalClockZone

/** [EndInset]: how far a pill's rounded end is pulled in from its edge. */
val endInset: Dp = EndInset

/** [PillTextEndPadding]: the space after a pill's title. */
val pillTextEndPadding: Dp = PillTextEndPadding

/** The hour this clock change repeats ([repeatedHour]), or null when it repeats none. */
internal fun ClockChange.getRepeatedHour(): Int? = repeatedHour

/** [ClockChange.getRepeatedHour] of [change]. */
@JvmName("repeatedHourOf")
internal fun getRepeatedHour(change: ClockChange): Int? = change.repeatedHour
