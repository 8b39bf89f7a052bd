package com.ralrazo.calendarsync.caldav

/**
 * The resource record type number the DNS assigns to SRV.
 */
const val DNS_TYPE_SRV = 33

/**
 * The records in the order a client should try them: records with an empty target are dropped,
 * then lower priority comes first and, within a priority, heavier records come first.
 */
internal fun List<SrvRecord>.inServiceOrder(): List<SrvRecord> =
    filter { it.target.isNotEmpty() }.sortedWith(
        compareBy({ it.priority }, { -it.weight }),
    )
