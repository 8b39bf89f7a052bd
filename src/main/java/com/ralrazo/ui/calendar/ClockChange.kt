package com.ralrazo.ui.calendar

import kotlinx.datetime.LocalDate
import kotlin.math.abs

/**
 * A clock change that falls on [date].
 */
internal data class ClockChange(
    val date: LocalDate,
    val atMinute: Int,
    val shiftMinutes: Int,
    /** The zone after the change, if known. */
    val toZone: String? = null,
) {
    /** Clocks are set back rather than forward. */
    val goesBack: Boolean get() = shiftMinutes < 0

    /** Magnitude of the shift, independent of direction. */
    val amount: Int get() = abs(shiftMinutes)
}
