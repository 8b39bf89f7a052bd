// Stands in for the outside layered-encryption library's transport seam: the pairing ceremony
// sends and receives whole frames over whatever the app gives it.
package org.layeredencryption.pairing

/** Carries the ceremony's frames between the two devices, in order. */
interface FrameChannel {
    suspend fun send(frame: ByteArray)

    /** The other side's next frame; throws when none comes. */
    suspend fun receive(): ByteArray
}

/** Leaves a sealed membership log where the joiner can fetch it, under [address]. */
fun interface LogPublisher {
    suspend fun publish(address: String, sealed: ByteArray)
}

/** Fetches a sealed membership log left under [address]; null when there is none. */
fun interface LogFetcher {
    suspend fun fetch(address: String): ByteArray?
}
