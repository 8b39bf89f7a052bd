package com.ralrazo.sharing.relay

/** The relay failed the ceremony: unreachable, or it answered something unexpected. */
open class RelayChannelException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * Nothing came from the other side in time. [midCeremony] is true when the other side had been
 * heard from before the silence, false when nobody answered at all.
 */
class RelayChannelTimeout(message: String, val midCeremony: Boolean) : RelayChannelException(message)

/** A frame at the rendezvous was made with another pairing code. */
class RelayCodeRejected(message: String) : RelayChannelException(message)
