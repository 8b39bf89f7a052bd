package com.ralrazo.tokens

import kotlin.io.encoding.Base64
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json

/**
 * Reads a grant code: `<payload>.<signature>`, both base64url without padding. The payload is
 * the [Grant] as JSON; the signature is Ed25519 over the payload's bytes, checked by [verify]
 * against [publicKey].
 *
 * A code is accepted only when it parses, its signature verifies against [publicKey], and
 * today is not past its [Grant.validUntil].
 */
class GrantReader(
    private val publicKey: ByteArray,
    private val verify: (key: ByteArray, message: ByteArray, signature: ByteArray) -> Boolean,
) {
    /** The grant [code] carries when it is genuine and still valid on [todayIso]; otherwise null. */
    fun read(code: String, todayIso: String): Grant? {
        val parts = code.trim().split('.')
        if (parts.size != 2) return null
        val payload = decode(parts[0]) ?: return null
        val signature = decode(parts[1]) ?: return null
        // The signature is checked before the payload is read at all.
        if (!runCatching { verify(publicKey, payload, signature) }.getOrDefault(false)) return null
        val grant = runCatching { json.decodeFromString(Grant.serializer(), payload.decodeToString()) }
            .getOrNull() ?: return null
        val until = runCatching { LocalDate.parse(grant.validUntil) }.getOrNull() ?: return null
        val today = runCatching { LocalDate.parse(todayIso) }.getOrNull() ?: return null
        return grant.takeIf { today <= until }
    }

    private fun decode(part: String): ByteArray? =
        if (part.isEmpty()) null else runCatching { base64.decode(part) }.getOrNull()

    private companion object {
        val base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
        val json = Json { ignoreUnknownKeys = true }
    }
}
