package com.ralrazo.calendarsync

import kotlinx.serialization.Serializable

/**
 * One remote calendar of a remote account.
 */
@Serializable
data class RemoteCalendar(
    val accountId: String,
    val calendarId: String,
    val displayName: String,
    val colourHex: String? = null,
    val isPrimary: Boolean = false,
    val isWritable: Boolean = true,
    val enabled: Boolean = false,
    val tagName: String? = null,
    val tagOrigin: TagOrigin = TagOrigin.Unmatched,
    val suggestedTagName: String? = null,
    /** How closely an automatic tag matched the calendar's name; null for an exact or chosen one. */
    val tagScore: Float? = null,
    /** Colour for the light theme (hex). */
    val lightColourHex: String? = null,
    /** Colour for the dark theme (hex). */
    val darkColourHex: String? = null,
) {
    /** Key combining the account id and the calendar id. */
    val calendarTypeId: String get() = calendarTypeIdFor(accountId, calendarId)

    companion object {
        // Every key built by calendarTypeIdFor starts with this prefix.
        const val TYPE_PREFIX = "account:"

        // Joins the prefix, account id and calendar id with colons; for example, account "a1" and
        // calendar "work" give "account:a1:work". The calendarTypeId property uses this too.
        fun calendarTypeIdFor(accountId: String, calendarId: String): String =
            "$TYPE_PREFIX${accountId}:$calendarId"
    }
}
