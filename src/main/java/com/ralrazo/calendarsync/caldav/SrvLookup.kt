package com.ralrazo.calendarsync.caldav

/**
 * Looks up SRV records in the DNS. It is supplied per platform.
 */
interface SrvLookup {
    /**
     * An empty list is a valid answer, and NoSrvLookup always returns one.
     */
    suspend fun srvRecords(serviceName: String): List<SrvRecord>
}
