package com.ralrazo.ui.components.inputs

import com.ralrazo.data_classes.Duration

/** What the duration fields may hold, decided once from the entry's own settings. */
data class DurationLimits(
    val maxTotalMinutes: Int,
    val allowDays: Boolean,
) {
    /** The most the fields can ever show combined. */
    val ceilingMinutes: Int get() = if (allowDays) maxTotalMinutes else minOf(maxTotalMinutes, 23 * 60 + 59)

    /** The day field's top number. */
    val maxDays: Int get() = ceilingMinutes / 1440

    companion object {
        /**
         * Any mode but DONT_ALLOW_DAYS lets the fields run into days. That one caps them at 23:59,
         * which is 1439 minutes.
         */
        fun of(maxDuration: Duration, dayOffsetMode: DayOffsetMode) =
            DurationLimits(maxDuration.toTotalMinutes(), dayOffsetMode != DayOffsetMode.DONT_ALLOW_DAYS)
    }
}
