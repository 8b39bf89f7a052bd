package com.ralrazo.sharing.relay

import kotlin.time.Duration

/**
 * A letterbox on the relay for one rendezvous: named slots either side of a ceremony can leave
 * bytes in, wait for, and clear.
 */
interface HandshakeIntermediary {
    /** Leaves [value] in the slot [name], replacing what was there. */
    suspend fun put(name: String, value: ByteArray)

    /** What the slot [name] holds now, or null. */
    suspend fun get(name: String): ByteArray?

    /** Waits up to [timeout] for the slot [name] to hold something; null when it stays empty. */
    suspend fun await(name: String, timeout: Duration): ByteArray?

    /** Empties the slot [name]. */
    suspend fun delete(name: String)

    /** Empties every slot of this rendezvous. */
    suspend fun clear()

    /** Lets go of the connection; the slots stay on the relay. */
    fun close()
}
