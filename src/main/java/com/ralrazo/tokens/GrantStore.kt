package com.ralrazo.tokens

import com.ralrazo.securestorage.SecretStore

/**
 * Holds at most one grant code in [backend]. A code is kept only once [reader] accepts it, and
 * the held code is read again on every [held], so a code that has run out or been altered in the
 * store is no longer held.
 */
class GrantStore(
    private val backend: SecretStore,
    private val reader: GrantReader,
    private val todayIso: () -> String,
) {
    /** The grant of the held code while it is genuine and valid; otherwise null. */
    fun held(): Grant? = heldCode()?.let { reader.read(it, todayIso()) }

    /** The held code as stored, or null when none is held. */
    fun heldCode(): String? = backend.get(ALIAS)?.decodeToString()

    /**
     * Keeps [code] as the held code when it reads as a valid grant, replacing any earlier one,
     * and returns that grant. A refused code changes nothing and gives null.
     */
    fun redeem(code: String): Grant? {
        val trimmed = code.trim()
        val grant = reader.read(trimmed, todayIso()) ?: return null
        backend.put(ALIAS, trimmed.encodeToByteArray())
        return grant
    }

    /** Drops the held code. */
    fun forget() = backend.remove(ALIAS)

    private companion object {
        const val ALIAS = "entitlements.grant"
    }
}
