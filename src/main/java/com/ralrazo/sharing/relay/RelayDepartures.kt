package com.ralrazo.sharing.relay

import com.ralrazo.sharing.SharingLog

/**
 * What waits to leave for the relay: slots written while it could not be reached, sent in the
 * order they were queued. A later write to the same slot replaces the one waiting.
 */
class RelayDepartures {
    /** One slot's bytes waiting to be left at the relay. */
    class Departure(val box: String, val slot: String, val value: ByteArray)

    private val waiting = LinkedHashMap<String, Departure>()

    /** Queues [value] for [slot] of [box]. */
    fun add(box: String, slot: String, value: ByteArray) = synchronized(this) {
        val key = "$box/$slot"
        waiting.remove(key)
        waiting[key] = Departure(box, slot, value)
    }

    /** How many slots wait. */
    fun size(): Int = synchronized(this) { waiting.size }

    /**
     * Sends what waits through [client], oldest first, stopping at the first the relay does not
     * take (it stays queued with everything after it). Returns how many left.
     */
    suspend fun drain(client: RelayClient): Int {
        var sent = 0
        while (true) {
            val next = synchronized(this) { waiting.entries.firstOrNull() } ?: return sent
            try {
                client.put(next.value.box, next.value.slot, next.value.value)
            } catch (e: RelayChannelException) {
                SharingLog.w("Departures: the relay did not take ${next.key}; ${size()} still waiting", e)
                return sent
            }
            synchronized(this) {
                // Only the departure that was sent is removed; a newer one queued meanwhile stays.
                if (waiting[next.key] === next.value) waiting.remove(next.key)
            }
            sent++
        }
    }
}
