package com.ralrazo.sharing.relay

/** Where testing a sync server's address stands. */
sealed class RelayProbe {
    data object Untested : RelayProbe()

    /** It answered with its [version], in [rttMillis]. */
    data class Reachable(val version: String, val rttMillis: Long) : RelayProbe()

    /** It did not answer, and why. */
    data class Unreachable(val reason: String) : RelayProbe()
}
