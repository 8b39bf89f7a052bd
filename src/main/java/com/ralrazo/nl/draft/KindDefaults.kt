package com.ralrazo.nl.draft

import com.ralrazo.models.EventAlertType
import com.ralrazo.models.MIDNIGHT
import kotlinx.datetime.LocalTime

/**
 * Values a kind needs that were not said, each guess added to the caveats.
 */
internal object KindDefaults {
    /** The said time, or midnight when none was said. */
    fun deadlineTime(time: LocalTime?, caveats: MutableList<String>): LocalTime {
        // A caveat is added only when midnight is guessed, never for a said time.
        if (time != null) return time
        caveats += "I've made this due at the start of the day. Say a time if it's later than that."
        return MIDNIGHT
    }

    /** The said alert type, or [EventAlertType.ALARM] when none was said. */
    fun reminderAlertType(type: EventAlertType?, caveats: MutableList<String>): EventAlertType {
        // Same rule as the deadline time: a caveat only for the guessed ALARM.
        if (type != null) return type
        caveats += "This will ring like an alarm. Say \"notification\" if you'd rather it didn't."
        return EventAlertType.ALARM
    }

    /** The caveat for a repeat that could not be understood. */
    fun repeatNotUnderstood(said: String): String =
        "I could not understand \"$said\", so this does not repeat."
}
