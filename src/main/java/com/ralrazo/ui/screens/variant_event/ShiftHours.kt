package com.ralrazo.ui.screens.variant_event

import com.ralrazo.models.EventHours

/**
 * The resolved hour fields of a shift, each with the [HourSource] it came from.
 */
data class ShiftHours(
    val hours: EventHours,
    val startFrom: HourSource,
    val endFrom: HourSource,
    val durationFrom: HourSource,
) {
    /** True when neither [startFrom] nor [durationFrom] is [HourSource.Missing]. */
    val isComplete: Boolean get() = startFrom != HourSource.Missing && durationFrom != HourSource.Missing
}
