package com.ralrazo.models

/**
 * Who sees an item on their calendar: the same people as its base or tags ([Inherit]), or the
 * members listed ([Members], none when empty).
 */
sealed class EventAudience {
    data object Inherit : EventAudience()

    data class Members(val memberIds: Set<String>) : EventAudience()

    companion object {
        /** Seen by nobody else. */
        val none: EventAudience = Members(emptySet())
    }
}

/** How an item reaches one member's calendar: in full, as busy time, or not at all. */
enum class AudienceOutcome {
    Visible,
    Busy,
    Hidden,
}

/** A member's answer to an item put on their calendar; no answer leaves it on. */
enum class EventResponse {
    DECLINED,
    HIDDEN,
    ACCEPTED,
}
