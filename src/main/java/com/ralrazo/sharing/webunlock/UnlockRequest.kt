package com.ralrazo.sharing.webunlock

import kotlin.io.encoding.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A browser's request to be unlocked, as it leaves it at the session's rendezvous: the session,
 * its device id, and the one-time public key the grant is to be sealed to.
 */
class UnlockRequest(val sessionId: String, val deviceId: String, val oneTimePublicKey: ByteArray) {

    @Serializable
    private class Wire(val sessionId: String, val deviceId: String, val oneTimePublicKey: String)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val b64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

        /** Reads a request as JSON; null when it is not one. */
        fun decode(bytes: ByteArray): UnlockRequest? = runCatching {
            val wire = json.decodeFromString(Wire.serializer(), bytes.decodeToString())
            UnlockRequest(wire.sessionId, wire.deviceId, b64.decode(wire.oneTimePublicKey))
        }.getOrNull()?.takeIf { it.oneTimePublicKey.size == 32 }
    }
}
