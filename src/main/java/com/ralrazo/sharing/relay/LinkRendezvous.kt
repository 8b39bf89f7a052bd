package com.ralrazo.sharing.relay

import org.layeredencryption.CryptoProvider
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.toHex

/** Where on the relay the two holders of one pairing code meet. */
object LinkRendezvous {
    /**
     * The rendezvous for the code [canonical]: 64 lowercase hex characters that reveal nothing of
     * the code. Null when [canonical] is not a pairing code.
     */
    fun forCode(provider: CryptoProvider, canonical: String): String? {
        val code = runCatching { PairingCode.of(canonical) }.getOrNull() ?: return null
        return provider.sha256("link-rendezvous:${code.canonical}".encodeToByteArray()).toHex()
    }
}
