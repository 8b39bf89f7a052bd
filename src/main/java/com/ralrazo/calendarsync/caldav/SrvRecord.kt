package com.ralrazo.calendarsync.caldav

/** One DNS SRV record: where a service runs, and how much of it to try first. */
data class SrvRecord(
    val priority: Int,
    val weight: Int,
    val port: Int,
    /** DNS presentation format, as it came off the wire: no trailing dot, case as the server sent it. */
    val target: String,
)
