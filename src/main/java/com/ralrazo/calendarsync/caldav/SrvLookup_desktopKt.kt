package com.ralrazo.calendarsync.caldav

// The desktop does no SRV lookup.
actual fun platformSrvLookup(): SrvLookup = NoSrvLookup
