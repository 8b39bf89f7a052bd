package com.ralrazo.sharing

import com.ralrazo.sharing.eventlink.EventLinkClient
import com.ralrazo.sharing.eventlink.EventLinkReader
import com.ralrazo.sharing.eventlink.EventShareLink
import com.ralrazo.sharing.eventlink.HttpEventLinkClient
import com.ralrazo.sharing.eventlink.ReadOutcome
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.eventlink.ReceivedEventStore
import com.ralrazo.sharing.eventlink.SealFailure
import com.ralrazo.sharing.sync.ReceivedCalendarPart
import com.ralrazo.sharing.sync.ReceivedInviteRecords
import com.ralrazo.sharing.sync.SharedCalendarRepository
import io.ktor.client.HttpClient
import org.layeredencryption.CryptoProvider

/**
 * Opening, answering and following sealed event links received on this
 * device. Every change to a received event is announced through
 * [LinkedInvites.changed].
 */
object LinkedReceived {

    /** Reads sealed event links against [SharedCalendarRepository]'s store. */
    class Link(
        private val repository: SharedCalendarRepository,
        private val provider: CryptoProvider,
        private val relay: () -> EventLinkClient,
        private val now: () -> Long,
    ) {
        /**
         * The relay lambda builds a fresh client on every reader() call, so a changed relayUrl
         * takes effect from the next call.
         */
        constructor(
            repository: SharedCalendarRepository,
            provider: CryptoProvider,
            http: HttpClient,
            relayUrl: () -> String,
            now: () -> Long,
        ) : this(repository, provider, { HttpEventLinkClient(http, relayUrl()) }, now)

        private val store = object : ReceivedEventStore {
            // Merges each mirrored received record into an event, skipping
            // those that yield none.
            override fun all(): List<ReceivedEvent> {
                return repository.mirroredReceived().mapNotNull {
                    ReceivedInviteRecords.merged(null, it, true)
                }
            }

            // Rebuilds every event on each lookup. If two records share a rid, the first one wins.
            override fun byRid(rid: String): ReceivedEvent? = all().firstOrNull { it.rid == rid }
            override fun put(received: ReceivedEvent) { repository.publishReceived(received) }

            // Removing is a no-op: the records stay in the repository.
            @Suppress("UNUSED_PARAMETER")
            override fun remove(rid: String) = Unit
        }

        // A new reader for every call, using the current relay client.
        private fun reader() = EventLinkReader(
            provider, relay(), store, now, ::newReplier,
        )

        /** The received events, or an empty list if they cannot be read. */
        fun all(): List<ReceivedEvent> = runCatching { store.all() }.getOrDefault(emptyList())

        /** See [SharedCalendarRepository.phoneSeenAt]; null if it cannot be read. */
        fun phoneSeenAt(): Long? = runCatching { repository.phoneSeenAt() }.getOrNull()

        /** Take the event with [rid] off the calendar. */
        fun takeOffCalendar(rid: String) = askCalendar(rid, onCalendar = false)

        /**
         * Null when the store no longer holds rid. A date that was not struck still writes and
         * announces the unchanged event.
         */
        fun forgetCancelledDate(rid: String, date: String): ReceivedEvent? {
            val held = store.byRid(rid) ?: return null
            val updated = held.copy(struckDates = held.struckDates - date)
            store.put(updated)
            LinkedInvites.changed()
            return updated
        }

        fun putOnCalendar(rid: String) = askCalendar(rid, onCalendar = true)

        private fun askCalendar(rid: String, onCalendar: Boolean) {
            // Only events the store still holds can be acted on.
            val held = store.byRid(rid) ?: return
            repository.publishReceived(
                held,
                ReceivedCalendarPart(
                    onCalendar,
                    // The copy event ids are kept only while off the calendar.
                    if (onCalendar) emptyList() else held.copyEventIds,
                ),
            )
            // Reached only after publishing, so an unknown rid announces nothing.
            LinkedInvites.changed()
        }

        /** Open an invite from the fragment after a shared link's `#`. */
        suspend fun open(fragment: String): ReadOutcome {
            // An unparsable fragment returns before a reader is built and announces no change.
            val link = EventShareLink.parse(fragment)
                ?: return ReadOutcome.CannotOpen(SealFailure.WRONG_SHAPE, null)
            val outcome = reader().open(link)
            // Announced for every outcome, failures included. If open throws, nothing is
            // announced.
            LinkedInvites.changed()
            return outcome
        }

        /** Record the answer to the event link in [fragment]. */
        suspend fun answer(
            fragment: String,
            answer: String,
            name: String?,
            dates: List<String>,
        ): ReceivedEvent {
            // Unlike the other fragment methods, this one has no null result to give, so a bad
            // fragment throws.
            val link = EventShareLink.parse(fragment)
                ?: throw IllegalArgumentException("Not an event link")
            val outcome = reader().answer(link, answer, name, dates)
            LinkedInvites.changed()
            return outcome
        }

        /** Refresh every received event; skipped when there are none. */
        suspend fun refreshAll(): List<Pair<ReceivedEvent, ReadOutcome>> =
            if (all().isEmpty()) emptyList() else reader().refreshAll()

        /** The link for [slot] under this event link, or null if there is none. */
        fun placeLink(fragment: String, slot: Int): String? {
            // As in the methods below, an unparsable fragment gives null without building a
            // reader.
            val link = EventShareLink.parse(fragment) ?: return null
            return reader().placeLink(link, slot)?.url()
        }

        /** Refresh the places for this event link. */
        suspend fun pollPlaces(fragment: String): ReceivedEvent? {
            val link = EventShareLink.parse(fragment) ?: return null
            return reader().pollPlaces(link)
        }

        /** Tell the organiser about [slot]. */
        suspend fun tellOrganiser(fragment: String, slot: Int): ReceivedEvent? {
            val link = EventShareLink.parse(fragment) ?: return null
            return reader().tellOrganiser(link, slot)
        }

        /** Send [slot] to someone else. */
        suspend fun sendToSomeoneElse(fragment: String, slot: Int): ReceivedEvent? {
            val link = EventShareLink.parse(fragment) ?: return null
            return reader().sendToSomeoneElse(link, slot)
        }

        /** Turn telling the organiser on or off for this event link. */
        fun setTellOrganiser(fragment: String, on: Boolean): ReceivedEvent? {
            val link = EventShareLink.parse(fragment) ?: return null
            return reader().setTellOrganiser(link, on)
        }

        /**
         * 16 random bytes give 32 lowercase hex digits. Masking with 0xff makes a negative byte
         * such as -1 print as "ff" rather than "-1".
         */
        private fun newReplier(): String =
            provider.randomBytes(16).joinToString("") {
                (it.toInt() and 0xff).toString(16).padStart(2, '0')
            }
    }

    /** This phone's reader, if one is set. */
    var link: Link? = null
        set(value) {
            // Stored before announcing so listeners already see the new value. Assigning the same
            // value still announces.
            field = value
            LinkedInvites.changed()
        }

    val isLinked get() = link != null
}
