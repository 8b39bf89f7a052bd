package com.ralrazo.sharing

/** A running LAN watch; [stop] ends it. */
interface LanWatch {
    /**
     * Ends the running watch.
     */
    fun stop()
}
