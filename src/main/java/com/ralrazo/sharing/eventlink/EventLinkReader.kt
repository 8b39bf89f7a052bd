package com.ralrazo.sharing.eventlink

import com.ralrazo.sharing.SharingLog
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException
import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHex

/**
 * The guest's side of event links: opens the sealed event a link names, answers it, and looks
 * after the plus-one places it hands on.
 *
 * The box of a link on the relay holds, each sealed with the link's secret (the rid bound in):
 * `event`, the organiser's signed [PublishedEvent]; `moved`, once the place the link held was
 * given to someone else; `reply-<id>`, one [CollectedReply] each; and `replies`, the list of
 * reply ids, for the organiser to collect.
 */
class EventLinkReader(
    private val provider: CryptoProvider,
    private val client: EventLinkClient,
    private val store: ReceivedEventStore,
    private val now: () -> Long,
    private val newReplier: () -> String,
) {
    /** The event as the organiser signs it: [body] is the event's JSON, [signer] their key in hex. */
    @Serializable
    private class SignedEvent(val body: String, val signer: String, val signature: String)

    /** Why a link's box could not be read, or what it held. */
    private sealed class Fetched {
        class Event(val event: PublishedEvent, val signer: String) : Fetched()
        class Failed(val failure: SealFailure) : Fetched()
        data object Gone : Fetched()
        data object Moved : Fetched()
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val idList = ListSerializer(String.serializer())

    /** Opens [link]: the event it names now, and what changed since the copy held here. */
    suspend fun open(link: EventShareLink): ReadOutcome {
        val held = store.byRid(link.rid)
        val fetched = try {
            fetch(link, held?.organiserKey)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SharingLog.w("Event link ${link.rid.take(8)}: the relay could not be reached", e)
            return ReadOutcome.Offline(held)
        }
        return when (fetched) {
            is Fetched.Failed -> ReadOutcome.CannotOpen(fetched.failure, held)
            Fetched.Moved -> ReadOutcome.MovedOn(held?.copy(movedOn = true)?.also(store::put))
            Fetched.Gone -> ReadOutcome.TakenDown(held?.copy(takenDown = true)?.also(store::put))
            is Fetched.Event -> {
                val change = held?.let { changeBetween(it.event, fetched.event) }
                val base = held ?: ReceivedEvent(rid = link.rid, fragment = link.fragment, event = fetched.event)
                // A moved date or place asks for a new answer.
                val cleared = change == ReceivedChange.DATE || change == ReceivedChange.LOCATION
                val received = base.copy(
                    event = fetched.event,
                    organiserKey = fetched.signer,
                    takenDown = false,
                    answer = if (cleared) null else base.answer,
                    answerDates = if (cleared) emptyList() else base.answerDates,
                    answerClearedAt = if (cleared && base.answer != null) now() else base.answerClearedAt,
                )
                store.put(received)
                ReadOutcome.Opened(received, change)
            }
        }
    }

    /** Sends [answer] ("GOING" or "CANT_MAKE_IT") under [name], with the [dates] it excepts. */
    suspend fun answer(link: EventShareLink, answer: String, name: String?, dates: List<String>): ReceivedEvent {
        val held = store.byRid(link.rid) ?: (open(link) as? ReadOutcome.Opened)?.received
            ?: throw IllegalStateException("The event could not be opened")
        val at = now()
        reply(link, CollectedReply(newReplier(), CollectedReply.ANSWER, answer, name, dates, at = at))
        val answered = held.copy(
            answer = answer,
            answerDates = dates,
            answeredAt = at,
            answerClearedAt = null,
            plusOneName = name ?: held.plusOneName,
        )
        store.put(answered)
        return answered
    }

    /** Opens every received event again, each with what came of it. */
    suspend fun refreshAll(): List<Pair<ReceivedEvent, ReadOutcome>> =
        store.all().mapNotNull { held -> EventShareLink.parse(held.fragment)?.let { held to open(it) } }

    /** The link of plus-one place [slot] of the event [link] opens, or null when it has none. */
    fun placeLink(link: EventShareLink, slot: Int): EventShareLink? {
        val held = store.byRid(link.rid) ?: return null
        held.places[slot]?.fragment?.let { return EventShareLink.parse(it) }
        return childLinks(held, slot).firstOrNull()?.let { EventShareLink(ridOf(it.secret), it.secret) }
    }

    /** Reads who took each plus-one place of the event [link] opens, from the replies to its links. */
    suspend fun pollPlaces(link: EventShareLink): ReceivedEvent? {
        val held = store.byRid(link.rid) ?: return null
        val places = held.event.invite?.plusOnes.orEmpty().associate { place ->
            val current = placeLink(link, place.slot)
            val guest = current?.let { runCatching { replies(it) }.onFailure { e -> if (e is CancellationException) throw e }
                .getOrNull()?.lastOrNull { r -> r.kind == CollectedReply.ANSWER }?.name }
            place.slot to HostedPlace(
                slot = place.slot,
                fragment = current?.fragment,
                hostKey = place.links.firstOrNull()?.fingerprint,
                guestName = guest ?: held.places[place.slot]?.guestName,
            )
        }
        return held.copy(places = places).also(store::put)
    }

    /** Tells the organiser who took plus-one place [slot], as a note through [link]. */
    suspend fun tellOrganiser(link: EventShareLink, slot: Int): ReceivedEvent? {
        val held = store.byRid(link.rid) ?: return null
        val guest = held.places[slot]?.guestName ?: return held
        reply(link, CollectedReply(newReplier(), CollectedReply.NOTE, name = held.plusOneName, text = "Place $slot: $guest", at = now()))
        return held
    }

    /**
     * Gives plus-one place [slot] to someone else: its current link is marked moved on and the
     * next link made for the place takes over. Null when no other link is left for it.
     */
    suspend fun sendToSomeoneElse(link: EventShareLink, slot: Int): ReceivedEvent? {
        val held = store.byRid(link.rid) ?: return null
        val current = placeLink(link, slot) ?: return null
        val links = childLinks(held, slot)
        val next = links.getOrNull(links.indexOfFirst { ridOf(it.secret) == current.rid } + 1) ?: return null
        client.put(current.rid, MOVED, seal(current, "moved".encodeToByteArray(), MOVED))
        val nextLink = EventShareLink(ridOf(next.secret), next.secret)
        val place = HostedPlace(slot, nextLink.fragment, next.fingerprint, guestName = null)
        return held.copy(places = held.places + (slot to place)).also(store::put)
    }

    /** Whether the organiser is told who takes each plus-one place. */
    fun setTellOrganiser(link: EventShareLink, on: Boolean): ReceivedEvent? {
        val held = store.byRid(link.rid) ?: return null
        return held.copy(tellOrganiser = on).also(store::put)
    }

    /** Reads [link]'s box; an event signed by a key other than [organiserKey], when one is known, is refused. */
    private suspend fun fetch(link: EventShareLink, organiserKey: String?): Fetched {
        if (client.get(link.rid, MOVED) != null) return Fetched.Moved
        val sealed = client.get(link.rid, EVENT) ?: return Fetched.Gone
        val opened = runCatching { open(link, sealed, EVENT) }.getOrNull() ?: return Fetched.Failed(SealFailure.WRONG_KEY)
        val signed = runCatching { json.decodeFromString(SignedEvent.serializer(), opened.decodeToString()) }.getOrNull()
            ?: return Fetched.Failed(SealFailure.WRONG_SHAPE)
        val signer = runCatching { signed.signer.hexBytes() }.getOrNull() ?: return Fetched.Failed(SealFailure.WRONG_SHAPE)
        val signature = runCatching { signed.signature.hexBytes() }.getOrNull() ?: return Fetched.Failed(SealFailure.WRONG_SHAPE)
        if (!provider.ed25519Verify(signer, signed.body.encodeToByteArray(), signature)) {
            return Fetched.Failed(SealFailure.BAD_SIGNATURE)
        }
        if (organiserKey != null && !signer.contentEquals(organiserKey.hexBytes())) return Fetched.Failed(SealFailure.NOT_THE_ORGANISER)
        val event = runCatching { json.decodeFromString(PublishedEvent.serializer(), signed.body) }.getOrNull()
            ?: return Fetched.Failed(SealFailure.WRONG_SHAPE)
        return Fetched.Event(event, signer.toHex())
    }

    /** The replies left through [link], oldest first. */
    private suspend fun replies(link: EventShareLink): List<CollectedReply> =
        replyIds(link).mapNotNull { id ->
            val sealed = client.get(link.rid, REPLY + id) ?: return@mapNotNull null
            runCatching {
                json.decodeFromString(CollectedReply.serializer(), open(link, sealed, REPLY + id).decodeToString())
            }.getOrNull()
        }.sortedBy { it.at }

    /** Leaves [reply] through [link] and adds it to the link's list of replies. */
    private suspend fun reply(link: EventShareLink, reply: CollectedReply) {
        val slot = REPLY + reply.id
        client.put(link.rid, slot, seal(link, json.encodeToString(CollectedReply.serializer(), reply).encodeToByteArray(), slot))
        val ids = (replyIds(link) + reply.id).distinct()
        client.put(link.rid, REPLIES, seal(link, json.encodeToString(idList, ids).encodeToByteArray(), REPLIES))
    }

    private suspend fun replyIds(link: EventShareLink): List<String> {
        val sealed = client.get(link.rid, REPLIES) ?: return emptyList()
        return runCatching { json.decodeFromString(idList, open(link, sealed, REPLIES).decodeToString()) }.getOrDefault(emptyList())
    }

    private fun childLinks(held: ReceivedEvent, slot: Int): List<PublishedChildLink> =
        held.event.invite?.plusOnes?.firstOrNull { it.slot == slot }?.links.orEmpty()

    /** Seals [plaintext] for [slot] of [link]'s box, with the link's secret as the key. */
    private fun seal(link: EventShareLink, plaintext: ByteArray, slot: String): ByteArray =
        provider.seal(link.secret.hexBytes(), plaintext, "${link.rid}/$slot".encodeToByteArray())

    private fun open(link: EventShareLink, sealed: ByteArray, slot: String): ByteArray =
        provider.open(link.secret.hexBytes(), sealed, "${link.rid}/$slot".encodeToByteArray())

    /** The rid a link made from [secret] goes by: 16 bytes of its hash, base64url. */
    private fun ridOf(secret: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(provider.sha256("rid:$secret".encodeToByteArray()).copyOf(16))

    /** What the organiser's change between [before] and [after] was, for the reader. */
    private fun changeBetween(before: PublishedEvent, after: PublishedEvent): ReceivedChange? {
        if (after.revision == before.revision) return null
        if (before.invite != null && after.invite == null) return ReceivedChange.UNINVITED
        return when (after.change?.field) {
            "cancelled" -> ReceivedChange.CANCELLED
            "date-cancelled" -> ReceivedChange.DATE_CANCELLED
            "uninvited" -> ReceivedChange.UNINVITED
            "date" -> ReceivedChange.DATE
            "start", "end" -> ReceivedChange.TIME
            "location" -> ReceivedChange.LOCATION
            else -> null
        }
    }

    private fun String.hexBytes(): ByteArray {
        require(length % 2 == 0)
        return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private companion object {
        const val EVENT = "event"
        const val MOVED = "moved"
        const val REPLY = "reply-"
        const val REPLIES = "replies"
    }
}
