package com.ralrazo.sharing.relay

import kotlin.time.Duration

/**
 * The sharing engine's way to the relay at [baseUrl]: named slots in boxes that a device leaves
 * bytes in and others read. Every call may throw [RelayChannelException].
 */
class RelayClient(val baseUrl: String) {
    private val http = RelayHttp(baseUrl)

    /** Leaves [value] in [slot] of [box], replacing what was there. */
    suspend fun put(box: String, slot: String, value: ByteArray) = http.put(box, slot, value)

    /** What [slot] of [box] holds, waiting up to [wait] for it; null when it stays empty. */
    suspend fun get(box: String, slot: String, wait: Duration = Duration.ZERO): ByteArray? = http.get(box, slot, wait)

    /** Clears [slot] of [box], or the whole box without a slot. */
    suspend fun delete(box: String, slot: String? = null) = http.delete(box, slot)
}
