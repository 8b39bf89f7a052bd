/*
 * Exercises EventLinkReader against a live relay, with the organiser's side written out in the
 * test. To publish, the event is JSON-encoded, signed with Ed25519, wrapped with its signer and
 * signature, sealed with the link secret and put in the link's relay box. The reader opens the
 * link into a ReadOutcome, keeps received events in an in-memory store keyed by rid, and posts
 * answers as sealed replies. The clock is fixed at 1_000 and reply ids count up as r1, r2 and so
 * on, so the results can be reproduced.
 */
package com.ralrazo.sharing.eventlink

import com.ralrazo.sharing.relay.RelayClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.layeredencryption.KeyPairBytes
import org.layeredencryption.platformCryptoProvider
import org.layeredencryption.toHex
import relay.RelayServer

/** A guest reading an event link from the relay stand-in, with the organiser's side done by hand. */
class EventLinkReaderTest {
    private val provider = platformCryptoProvider()
    private val relay = RelayServer().start()
    private val http = HttpClient(CIO)
    private val organiser = provider.ed25519KeyPair()
    private val link = EventShareLink("AbCdEfGhIjKlMnOpQrStUv", "0123456789abcdef".repeat(4))
    /**
     * Backs the in-memory store. Putting again under the same rid replaces the earlier event.
     */
    private val held = mutableMapOf<String, ReceivedEvent>()
    private val store = object : ReceivedEventStore {
        override fun all() = held.values.toList()
        override fun byRid(rid: String) = held[rid]
        override fun put(received: ReceivedEvent) { held[received.rid] = received }
        override fun remove(rid: String) { held.remove(rid) }
    }
    private var replier = 0
    /**
     * The fixed clock and the counting id source are passed in, so no test depends on real time.
     */
    private val reader = EventLinkReader(provider, HttpEventLinkClient(http, relay.baseUrl), store, { 1_000L }, { "r${++replier}" })

    @AfterTest
    fun stop() {
        // The HTTP client and the relay are both released after each test.
        http.close()
        relay.stop()
    }

    private val event = PublishedEvent(
        revision = 1,
        title = "Garden Party",
        timing = PublishedTiming(startDate = "2026-06-20", startTime = "15:00", zone = "Europe/London"),
    )

    /**
     * Turns the hex secret into the sealing key, two hex characters per byte, so the 64-character
     * secret gives 32 bytes.
     */
    private fun key() = link.secret.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Leaves [event] in the link's box as the organiser does: signed, then sealed with the secret. */
    private suspend fun publish(event: PublishedEvent, signature: ByteArray? = null, by: KeyPairBytes = organiser) {
        // The body is kept as a string, so the signature covers exactly the bytes the reader will
        // check.
        val body = Json.encodeToString(PublishedEvent.serializer(), event)
        val signed = buildJsonObject {
            put("body", body)
            put("signer", by.publicKey.toHex())
            put("signature", (signature ?: provider.ed25519Sign(by.privateKey, body.encodeToByteArray())).toHex())
        }.toString()
        // The associated data "<rid>/event" binds the sealed box to this link and this slot.
        val sealed = provider.seal(key(), signed.encodeToByteArray(), "${link.rid}/event".encodeToByteArray())
        RelayClient(relay.baseUrl).put("event-${link.rid}", "event", sealed)
    }

    @Test
    fun `an opened link is kept, and the answer reaches the organiser`() = runBlocking {
        publish(event)
        // Opening a link also saves the event in the store under its rid.
        val opened = assertIs<ReadOutcome.Opened>(reader.open(link))
        assertEquals("Garden Party", opened.received.event.title)
        assertEquals(opened.received, store.byRid(link.rid))

        val answered = reader.answer(link, "GOING", "Sam", emptyList())
        assertEquals("GOING", answered.answer)

        // The organiser finds the reply through the list of replies.
        val client = RelayClient(relay.baseUrl)
        // The list of reply ids is sealed with "<rid>/replies" as associated data. Each reply sits
        // under "reply-<id>", sealed with a matching associated data.
        val ids = provider.open(key(), client.get("event-${link.rid}", "replies")!!, "${link.rid}/replies".encodeToByteArray())
            .decodeToString().let { Json.decodeFromString(ListSerializer(String.serializer()), it) }
        val reply = provider.open(key(), client.get("event-${link.rid}", "reply-${ids.single()}")!!, "${link.rid}/reply-${ids.single()}".encodeToByteArray())
            .decodeToString().let { Json.decodeFromString(CollectedReply.serializer(), it) }
        assertEquals("Sam", reply.name)
        assertEquals("GOING", reply.answer)
    }

    @Test
    fun `a moved date clears the answer given before it`() = runBlocking {
        publish(event)
        reader.open(link)
        reader.answer(link, "GOING", "Sam", emptyList())
        // Revision 2 carries a change record saying the date moved.
        publish(event.copy(revision = 2, change = PublishedChange(field = "date", previous = "20 June")))
        val opened = assertIs<ReadOutcome.Opened>(reader.open(link))
        // The reader reports the change as DATE and drops the answer given to the old date.
        assertEquals(ReceivedChange.DATE, opened.change)
        assertNull(opened.received.answer)
    }

    @Test
    fun `a forged signature, a missing event and the wrong key are told apart`() = runBlocking {
        // With nothing published yet, the link reads as TakenDown.
        assertIs<ReadOutcome.TakenDown>(reader.open(link))
        // A signature of the right length that does not verify gives BAD_SIGNATURE.
        publish(event, signature = ByteArray(64))
        assertEquals(SealFailure.BAD_SIGNATURE, assertIs<ReadOutcome.CannotOpen>(reader.open(link)).failure)
        publish(event)
        // A different secret cannot unseal the box, which gives WRONG_KEY rather than
        // BAD_SIGNATURE.
        val other = link.copy(secret = "f".repeat(64))
        assertEquals(SealFailure.WRONG_KEY, assertIs<ReadOutcome.CannotOpen>(reader.open(other)).failure)
    }

    @Test
    fun `an event signed by a key other than the organiser's first one is refused`() = runBlocking {
        publish(event)
        reader.open(link)
        // Revision 2 is signed by a fresh key after the reader has already opened a version signed
        // by the organiser.
        publish(event.copy(revision = 2, title = "Moved"), by = provider.ed25519KeyPair())
        val refused = assertIs<ReadOutcome.CannotOpen>(reader.open(link))
        assertEquals(SealFailure.NOT_THE_ORGANISER, refused.failure)
        // The refusal still carries the earlier held event, so its title is unchanged.
        assertEquals("Garden Party", refused.held?.event?.title)
    }
}
