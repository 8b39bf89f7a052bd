package com.ralrazo.logger.retention

import kotlinx.datetime.LocalDate

/** What we need to know about an event to decide when its log lines are obsolete. */
sealed interface EventLife {
    /** A single-occurrence event, ending on [lastDay]. */
    data class OneOff(val lastDay: LocalDate) : EventLife

    /**
     * A recurring event, with its last known occurrence (null when it is not
     * known — then only the rolling window applies).
     */
    data class Recurring(val lastOccurrence: LocalDate?) : EventLife

    /**
     * No longer present in the calendar; [lastLineAt] is the timestamp of its last
     * log line. The event's dates are unknown, so the grace window counts from that
     * last line.
     */
    data class Gone(val lastLineAt: Long) : EventLife
}
