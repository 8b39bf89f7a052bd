package com.ralrazo.sharing

/** Notices the sharing engine raises to the user. */
interface SharingNotices {
    /** Events from [partnerName]: their [titles] and [ids]. */
    fun partnerEvents(partnerName: String, titles: List<String>, ids: List<String>)
    /** A membership conflict: what was [revoked] and which additions were lost. */
    fun membershipConflict(revoked: List<String>, additionsLost: List<String>)
}
