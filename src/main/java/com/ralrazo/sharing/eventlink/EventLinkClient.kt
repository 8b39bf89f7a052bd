package com.ralrazo.sharing.eventlink

import com.ralrazo.sharing.relay.RelayChannelException
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.isSuccess
import java.net.URLEncoder

/**
 * Where event links are kept: each link's box on the relay, named by the link's rid, holds the
 * sealed event and what comes back through the link, each in its own slot.
 */
interface EventLinkClient {
    /** What [slot] of the box of [rid] holds; null when it is empty. Throws when the relay cannot be reached. */
    suspend fun get(rid: String, slot: String): ByteArray?

    /** Leaves [value] in [slot] of the box of [rid]. Throws when the relay does not take it. */
    suspend fun put(rid: String, slot: String, value: ByteArray)
}

/** An [EventLinkClient] speaking the relay's mailbox protocol at [relayUrl] through [http]. */
class HttpEventLinkClient(
    private val http: HttpClient,
    relayUrl: String,
) : EventLinkClient {
    private val base = relayUrl.trimEnd('/')

    override suspend fun get(rid: String, slot: String): ByteArray? {
        val response = http.get(url(rid, slot))
        return when {
            response.status.value == 404 -> null
            response.status.isSuccess() -> response.bodyAsBytes()
            else -> throw RelayChannelException("the relay answered ${response.status.value} for an event link")
        }
    }

    override suspend fun put(rid: String, slot: String, value: ByteArray) {
        val response = http.put(url(rid, slot)) { setBody(value) }
        if (!response.status.isSuccess()) {
            throw RelayChannelException("the relay answered ${response.status.value} when leaving an event-link reply")
        }
    }

    private fun url(rid: String, slot: String) =
        "$base/v1/box/${enc("event-$rid")}/${enc(slot)}"

    private fun enc(part: String) = URLEncoder.encode(part, Charsets.UTF_8)
}
