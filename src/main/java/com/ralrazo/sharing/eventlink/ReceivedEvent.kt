package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * An event link opened on this device: the event as last read, this person's answer, and what
 * became of it on their calendar.
 */
@Serializable
data class ReceivedEvent(
    val rid: String,
    /** The piece after the link's `#`, to read it again. */
    val fragment: String,
    val event: PublishedEvent,
    /** The organiser's signing key in hex, as the first read found it; later reads must be signed by it. */
    val organiserKey: String? = null,
    /** "GOING" or "CANT_MAKE_IT", once answered. */
    val answer: String? = null,
    /** The dates the answer makes an exception for. */
    val answerDates: List<String> = emptyList(),
    val answeredAt: Long? = null,
    /** When the host's change cleared the answer, asking for a new one. */
    val answerClearedAt: Long? = null,
    /** Dates the host took off since this person first read it. */
    val struckDates: List<String> = emptyList(),
    /** The ids of the copies on this person's calendar. */
    val copyEventIds: List<String> = emptyList(),
    /** The ids of the copies of struck-out dates on this person's calendar. */
    val struckEventIds: List<String> = emptyList(),
    /** The copy on this person's calendar, when there is one. */
    val calendarEventId: String? = null,
    /** A pending ask: true to put it on the calendar, false to take it off. */
    val calendarAsked: Boolean? = null,
    /** The name given to the plus-one this person brings. */
    val plusOneName: String? = null,
    /** This person's plus-one places, by slot. */
    val places: Map<Int, HostedPlace> = emptyMap(),
    /** Whether the organiser is told who takes a place. */
    val tellOrganiser: Boolean = false,
    /** The host took the event down; this is the copy kept. */
    val takenDown: Boolean = false,
    /** The place this link held was given to someone else. */
    val movedOn: Boolean = false,
)

/** A plus-one place this person hands on: its link, and the key of whoever took it. */
@Serializable
data class HostedPlace(
    val slot: Int,
    val fragment: String? = null,
    /** The signing key of whoever took the place; null while it is open. */
    val hostKey: String? = null,
    val guestName: String? = null,
)

/** What a host's change to an event was, as the reader is told it. */
enum class ReceivedChange { TIME, DATE, DATE_CANCELLED, LOCATION, CANCELLED, UNINVITED }

/** Why a sealed event did not open. */
enum class SealFailure {
    /** The link is not shaped like an event link. */
    WRONG_SHAPE,
    /** The key in the link does not open what was published. */
    WRONG_KEY,
    /** The signature does not match the contents. */
    BAD_SIGNATURE,
    /** It was signed by someone other than the organiser whose key the first read of the link found. */
    NOT_THE_ORGANISER,
}

/** What reading an event link came to. */
sealed class ReadOutcome {
    /** Read; [change] is what the host changed since the last read, if anything. */
    data class Opened(val received: ReceivedEvent, val change: ReceivedChange?) : ReadOutcome()

    /** The host took it down; [kept] is the copy read before, if any. */
    data class TakenDown(val kept: ReceivedEvent?) : ReadOutcome()

    /** The relay could not be reached; [held] is the copy read before, if any. */
    data class Offline(val held: ReceivedEvent?) : ReadOutcome()

    /** It did not open, for [failure]; [held] is the copy read before, if any. */
    data class CannotOpen(val failure: SealFailure, val held: ReceivedEvent?) : ReadOutcome()

    /** The link lost the part that opens it. */
    data object MissingKey : ReadOutcome()

    /** Its place was given to someone else. */
    data class MovedOn(val kept: ReceivedEvent?) : ReadOutcome()
}

/** Where this device keeps the event links it opened. */
interface ReceivedEventStore {
    fun all(): List<ReceivedEvent>
    fun byRid(rid: String): ReceivedEvent?
    fun put(received: ReceivedEvent)
    fun remove(rid: String)
}

/** Where this device keeps the events it shared by link. */
interface SharedEventStore {
    fun all(): List<SharedEvent>
    fun get(eventId: String): SharedEvent?
    fun put(shared: SharedEvent)
    fun remove(eventId: String)
}
