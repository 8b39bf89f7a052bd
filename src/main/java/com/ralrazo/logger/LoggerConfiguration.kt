package com.ralrazo.logger

import com.ralrazo.logger.retention.EventLife
import com.ralrazo.logger.retention.LogRetention

/**
 * Switches the app sets at start-up (see installAppHooks) and [Logger] reads on every line.
 */
object LoggerConfiguration {
    /**
     * Whether debug lines are kept. While this returns false, [Logger.debug] drops its line;
     * warnings and errors are always kept.
     */
    var developerMode: () -> Boolean = { false }

    /**
     * What is known of the event whose id is a line's filter tag, for [LogRetention]:
     * the app derives it with [LogRetention.lifeOf] from the calendar. Given the event id and
     * the time of its last line. Until the calendar is wired, an event is treated as recurring
     * with an unknown last occurrence, so only the rolling window trims its lines.
     */
    var eventLife: (eventId: String, lastLineAt: Long) -> EventLife = { _, _ ->
        EventLife.Recurring(lastOccurrence = null)
    }
}
