package com.ralrazo.sharing.relay

import kotlin.time.Duration.Companion.seconds
import org.layeredencryption.CryptoProvider
import org.layeredencryption.pairing.LogFetcher
import org.layeredencryption.pairing.LogPublisher

/**
 * The mailbox on the relay at [relayBaseUrl] a pairing's membership log is left in by the inviter
 * and fetched from by the joiner, at the address the ceremony agrees.
 */
class PairingLogMailbox(private val provider: CryptoProvider, relayBaseUrl: String) {
    private val relay = RelayHttp(relayBaseUrl)

    val publisher: LogPublisher = LogPublisher { address, sealed -> relay.put(address, LOG_SLOT, sealed) }

    /** Fetches the log, waiting a little for it, and clears it from the relay once read. */
    val fetcher: LogFetcher = LogFetcher { address ->
        relay.get(address, LOG_SLOT, FETCH_WAIT)?.also { runCatching { relay.delete(address) } }
    }

    private companion object {
        const val LOG_SLOT = "log"
        val FETCH_WAIT = 30.seconds
    }
}
