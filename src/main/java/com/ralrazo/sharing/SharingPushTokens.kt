package com.ralrazo.sharing

/** The push token used for sharing: fetching it, and tracking where it was registered. */
interface SharingPushTokens {
    /** The current token, fetching one if needed. */
    suspend fun ensureFetched(): String?
    /** The cached token, without fetching; null if there is none. */
    fun current(): String?
    /** The token last registered for [group], if any. */
    fun registered(group: String): String?
    fun markRegistered(token: String, group: String)
    /**
     * Undoes markRegistered for this group only; registrations for other groups stay.
     */
    fun forgetRegistration(group: String)
    /** Deletes the token at its source. */
    suspend fun deleteAtGoogle()
}
