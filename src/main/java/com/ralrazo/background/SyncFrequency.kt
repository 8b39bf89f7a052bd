package com.ralrazo.background

/**
 * How often Calendite may refresh the calendar in the background, chosen from the slider's
 * stops: every 15 to 55 minutes in steps of 5, every 1 to 4 hours in steps of 30 minutes,
 * then 6 hours, 12 hours, once a day, or only when the app itself is opened.
 *
 * @param minutes how long Calendite waits between syncs; `0` is the "only when Calendite is
 *   opened" stop, which never runs in the background at all.
 */
data class SyncFrequency(val minutes: Int) {
    /** Whether this stop syncs in the background at all. */
    val runsInBackground: Boolean get() = minutes > 0

    /** Stops that sync more often than once an hour need battery optimisation left off. */
    val needsBatteryOptimisationOff: Boolean get() = minutes in 1 until MINUTES_PER_HOUR

    /** The section of the slider this stop sits on, which is what gives the rail its colour. */
    val zone: SyncZone get() = when {
        // The zones do not overlap: Red is 1 to 59, Green 60 to 240, and everything else,
        // including 0 and anything past 240, is Amber.
        needsBatteryOptimisationOff -> SyncZone.Red
        minutes in MINUTES_PER_HOUR..LAST_GREEN_MINUTES -> SyncZone.Green
        else -> SyncZone.Amber
    }

    /** The wording shown for this stop, e.g. "Every 30 Minutes" or "Once A Day". */
    val label: String get() = when (minutes) {
        // These two need their own wording because spanLabel would give "0 Minutes" for 0 and "24
        // Hours" for a day.
        0 -> "Only When I Open Calendite"
        MINUTES_PER_DAY -> "Once A Day"
        else -> "Every ${spanLabel(minutes)}"
    }

    companion object {
        /** The shortest cadence the slider offers, in minutes. */
        const val SHORTEST_MINUTES = 15

        /** Once an hour. */
        val everyHour = SyncFrequency(MINUTES_PER_HOUR)

        /**
         * Declared above STOPS so they are already set when STOPS adds them.
         */
        val OnceADay = SyncFrequency(MINUTES_PER_DAY)
        val OnlyWhenOpened = SyncFrequency(0)

        /** The stop used when no other is chosen. */
        val default = everyHour

        /**
         * Every stop on the rail, shortest to longest, followed by once a day and then not in the
         * background at all.
         */
        val STOPS: List<SyncFrequency> = buildList {
            // 15, 20 … 55: nine Red stops.
            for (m in SHORTEST_MINUTES..55 step 5) add(SyncFrequency(m))
            // 60, 90 … 240: seven Green stops, with the range's end included.
            for (m in MINUTES_PER_HOUR..LAST_GREEN_MINUTES step 30) add(SyncFrequency(m))
            add(SyncFrequency(360))
            add(SyncFrequency(720))
            add(OnceADay)
            // Kept last, so stepping up from once a day reaches it, and it sits at the far end of
            // the track.
            add(OnlyWhenOpened)
        }

        /** The stop for a given number of minutes, or [default] when no stop matches it. */
        fun ofMinutes(minutes: Int): SyncFrequency =
            STOPS.firstOrNull { it.minutes == minutes } ?: default
    }
}
