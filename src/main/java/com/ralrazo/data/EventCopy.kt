package com.ralrazo.data

/**
 * One place an external source holds a local event: the source it came
 * from, its id there, and the calendar and account showing it, if any.
 */
data class EventCopy(
    val sourceId: String,
    val sourceName: String,
    val remoteId: String,
    /** The calendar showing this event, when there is one. */
    val calendarName: String? = null,
    /** The account holding that calendar, when there is one. */
    val accountName: String? = null,
    /** Whether this copy has been pushed to its source. */
    val pushed: Boolean = false,
    /** Fingerprint of what this copy last sent to its source. */
    val sentFingerprint: String? = null,
) {
    /** A copy from the phone's own calendar. */
    val isPhone: Boolean get() = sourceId == PHONE_SOURCE

    /** A copy from a feed. */
    val isFeed: Boolean get() = sourceId.startsWith(FEED_PREFIX)

    /** A copy from a synced account. */
    val isAccount: Boolean get() = sourceId.startsWith(ACCOUNT_PREFIX)

    /**
     * Source ids are classified by these values, phone by exact match and feeds and accounts by
     * prefix, so changing one reclassifies ids already stored.
     */
    companion object {
        const val PHONE_SOURCE = "os_calendar"
        const val FEED_PREFIX = "feed_"
        const val ACCOUNT_PREFIX = "calendarsync:"
    }
}
