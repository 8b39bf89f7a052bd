package com.ralrazo.sharing.relay

import kotlin.time.Duration

/**
 * The letterbox for [rendezvous] on the relay at [relayBaseUrl], or null when that is not a relay
 * this build can reach over HTTP (no server, or the same-network-only choice).
 */
fun platformHandshakeIntermediary(relayBaseUrl: String, rendezvous: String): HandshakeIntermediary? {
    if (!relayBaseUrl.startsWith("http://") && !relayBaseUrl.startsWith("https://")) return null
    val relay = RelayHttp(relayBaseUrl)
    return object : HandshakeIntermediary {
        override suspend fun put(name: String, value: ByteArray) = relay.put(rendezvous, name, value)
        override suspend fun get(name: String): ByteArray? = relay.get(rendezvous, name)
        override suspend fun await(name: String, timeout: Duration): ByteArray? = relay.get(rendezvous, name, timeout)
        override suspend fun delete(name: String) = relay.delete(rendezvous, name)
        override suspend fun clear() = relay.delete(rendezvous)
        override fun close() {}
    }
}
