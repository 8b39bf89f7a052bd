package com.ralrazo.sharing

/** Sharing over the local network, where the platform supports it. */
interface SharingLan {
    /** Watches the local network for [instanceName] and calls [onAppeared] when it shows up. */
    fun watchFor(instanceName: String, onAppeared: () -> Unit): LanWatch
    /** Runs one [round] over the local network and reports whether it succeeded. */
    suspend fun runRound(round: LanRound): Boolean
}
