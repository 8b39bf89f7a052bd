package com.ralrazo.calendarsync.caldav

// The desktop does no SRV lookup.
fun platformSrvLookup(): SrvLookup = NoSrvLookup
