package com.ralrazo.sharing

import com.ralrazo.sharing.relay.RelayDepartures

/** Access to the relay departures queue. */
interface SharingDepartures {
    fun queue(): RelayDepartures

    /**
     * Suspends, so it must be called from a coroutine or another suspend function.
     */
    suspend fun drain()
}
