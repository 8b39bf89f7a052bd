package com.ralrazo.calendarsync.caldav

/** For platforms with no DNS lookup of their own. */
val NoSrvLookup: SrvLookup = object : SrvLookup {
    // This never queries, so every name looks like one with no SRV records advertised.
    override suspend fun srvRecords(serviceName: String): List<SrvRecord> = emptyList()
}
