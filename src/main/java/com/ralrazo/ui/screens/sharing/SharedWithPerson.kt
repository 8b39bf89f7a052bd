package com.ralrazo.ui.screens.sharing

/**
 * A person the calendar is shared with. [name] is the display name to show,
 * [ownName] and [localName] are the optional name sources it may come from.
 */
data class SharedWithPerson(
    val id: String,
    val name: String,
    val syncStatus: String,
    val isActive: Boolean,
    val ownName: String? = null,
    val localName: String? = null,
    val isPaused: Boolean = false
)

/** How long after their last sync a person still counts as caught up. */
private const val RECENTLY_SEEN_MILLIS = 60L * 60 * 1000

/** True when [lastSeenMillis] falls within the last hour before [nowMillis]. */
internal fun isRecentlySeen(lastSeenMillis: Long?, nowMillis: Long): Boolean =
    lastSeenMillis != null && nowMillis - lastSeenMillis in 0 until RECENTLY_SEEN_MILLIS

/**
 * The status line for a person's row, from when their device last synced: "Up to date" within the
 * hour, then "Last synced 3 hours ago", "Last synced 2 days ago", or "Not synced yet" when unknown.
 */
internal fun sharingStatusText(lastSeenMillis: Long?, nowMillis: Long): String {
    if (lastSeenMillis == null) return "Not synced yet"
    if (isRecentlySeen(lastSeenMillis, nowMillis)) return "Up to date"
    val hours = (nowMillis - lastSeenMillis).coerceAtLeast(0) / (60L * 60 * 1000)
    return when {
        hours < 24 -> "Last synced $hours ${if (hours == 1L) "hour" else "hours"} ago"
        else -> (hours / 24).let { days -> "Last synced $days ${if (days == 1L) "day" else "days"} ago" }
    }
}
