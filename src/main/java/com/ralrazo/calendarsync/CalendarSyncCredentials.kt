package com.ralrazo.calendarsync

/**
 * The OAuth client material the host hands down to the calendar-sync code, which does not read
 * build config itself. Every field defaults to empty.
 */
public data class CalendarSyncCredentials(
    val googleClientId: String = "",
    val microsoftClientId: String = "",
    val microsoftRedirectUri: String = "",
) {
    /**
     * Because this is a data class, a value equal to `EMPTY` has every field set to the empty
     * string.
     */
    public companion object {
        /** No credentials at all. */
        public val EMPTY: CalendarSyncCredentials = CalendarSyncCredentials()
    }
}
