package com.ralrazo.sharing.relay

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.layeredencryption.CryptoProvider
import org.layeredencryption.pairing.FrameChannel

/**
 * The pairing ceremony's frames, carried through the letterbox at [rendezvous]: each side leaves
 * its frames in numbered slots (`inviter-0`, `joiner-0`, …) and waits for the other's next one.
 * Every frame carries a tag keyed by the pairing code, so a frame made with another code is
 * turned away as [RelayCodeRejected].
 */
class RelayFrameChannel(
    private val provider: CryptoProvider,
    private val intermediary: HandshakeIntermediary,
    private val rendezvous: String,
    code: String,
    private val role: Role,
    /** How long to wait for the other side's first frame. */
    private val firstFrameWait: Duration = if (role == Role.INVITER) CODE_LIFETIME else JOINER_FIRST_WAIT,
    /** How long to wait for every later frame; it spans the people comparing safety numbers. */
    private val laterFrameWait: Duration = MID_CEREMONY_WAIT,
) : FrameChannel {

    enum class Role(val slot: String) { INVITER("inviter"), JOINER("joiner") }

    private val other = if (role == Role.INVITER) Role.JOINER else Role.INVITER
    private val tagKey = provider.hkdf(code.encodeToByteArray(), rendezvous.encodeToByteArray(), "frame-tag".encodeToByteArray())
    private var sent = 0
    private var received = 0
    private var closed = false

    override suspend fun send(frame: ByteArray) {
        check(!closed) { "the channel is closed" }
        intermediary.put("${role.slot}-$sent", tag(frame) + frame)
        sent++
    }

    override suspend fun receive(): ByteArray {
        check(!closed) { "the channel is closed" }
        val wait = if (received == 0) firstFrameWait else laterFrameWait
        val tagged = intermediary.await("${other.slot}-$received", wait)
            ?: throw RelayChannelTimeout(
                "no frame ${received + 1} from the ${other.slot} within $wait at ${rendezvous.take(8)}…",
                midCeremony = received > 0,
            )
        if (tagged.size < TAG_SIZE || !tagged.copyOfRange(0, TAG_SIZE).contentEquals(tag(tagged.copyOfRange(TAG_SIZE, tagged.size)))) {
            throw RelayCodeRejected("the ${other.slot}'s frame was made with another code")
        }
        received++
        return tagged.copyOfRange(TAG_SIZE, tagged.size)
    }

    /** Clears everything at the rendezvous: the inviter's sweep after a failed ceremony. */
    suspend fun clearRendezvous() = intermediary.clear()

    /** Clears the frames this side left: the joiner's sweep after a failed ceremony. */
    suspend fun clearOwnFrames() {
        for (i in 0 until sent) intermediary.delete("${role.slot}-$i")
    }

    fun close() {
        closed = true
    }

    private fun tag(frame: ByteArray): ByteArray = provider.hmacSha256(tagKey, frame)

    private companion object {
        const val TAG_SIZE = 32
        val CODE_LIFETIME = 10.minutes
        val JOINER_FIRST_WAIT = 30.seconds
        val MID_CEREMONY_WAIT = 5.minutes
    }
}
