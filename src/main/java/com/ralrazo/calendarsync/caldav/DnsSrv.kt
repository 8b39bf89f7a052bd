package com.ralrazo.calendarsync.caldav

/** Names the SRV query and pulls the records out of the reply. */
object DnsSrv {

    /** `_caldavs._tcp.example.com`, the name that advertises an encrypted CalDAV endpoint. */
    fun serviceNameFor(domain: String): String = "_caldavs._tcp.$domain"

    /**
     * Reads a DNS response into SRV records, ignoring anything else in it.
     *
     * Deliberately forgiving: a response that cannot be read as SRV data simply yields no records.
     */
    fun parseResponse(response: ByteArray): List<SrvRecord> {
        // A truncated or malformed response throws inside the reader, and that yields an empty
        // list instead of an error.
        val records = runCatching { DnsReader(response).readSrvRecords() }.getOrDefault(emptyList())
        return records.inServiceOrder()
    }
}
