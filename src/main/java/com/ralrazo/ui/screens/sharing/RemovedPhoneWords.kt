package com.ralrazo.ui.screens.sharing

import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Every word shown when this phone was taken off the shared calendar for not syncing.
 */
internal object RemovedPhoneWords {

    const val SHEET_LINE_1 =
        "This phone hadn't synced for about 6 months, so it was taken off your shared " +
            "calendar. Every event already on it is still here."

    /** The detail, naming who carried on without you. */
    fun sheetLine2(names: List<String>): String =
        "${people(names).replaceFirstChar { it.uppercase() }} carried on as normal, but nothing new passes " +
            "between you until you pair again."

    const val PAIR_AGAIN = "Pair Again"
    const val NOT_NOW = "Not Now"

    fun cardBody(names: List<String>): String =
        "It hadn't synced for about 6 months, so it was taken off your shared calendar. " +
            "Every event on it is still here, but nothing new passes between you " +
            "and ${people(names)} until you pair again."

    const val CARD_TITLE = "This Phone Was Away Too Long"

    /**
     * Only exactly one name is named. Zero or several names take the plural "their".
     */
    fun waitingTitle(names: List<String>): String =
        if (names.size == 1) "Waiting For ${names[0]}'s Phone" else "Waiting For Their Phones"

    fun waitingBody(names: List<String>): String =
        if (names.size == 1) {
            "${names[0]}'s phone sends what you missed the next time it syncs. " +
                "You don't need to do anything else."
        } else {
            "Their phones send what you missed the next time they sync. " +
                "You don't need to do anything else."
        }

    fun sheetTitle(names: List<String>): String =
        if (names.size == 1) "Sharing With ${names[0]} Has Paused" else "Sharing Has Paused"

    /**
     * The names in running text: more than two are joined with ", ", the last one with " and ".
     */
    fun people(names: List<String>): String = when (names.size) {
        // With no names the text still reads. sheetLine2 capitalises it to "The people you share
        // with carried on...".
        0 -> "the people you share with"
        1 -> names[0]
        // Three or more names give "A, B and C", with no comma before "and".
        2 -> "${names[0]} and ${names[1]}"
        else -> "${names.dropLast(1).joinToString(", ")} and ${names.last()}"
    }

    /**
     * The short status for the settings row.
     *
     * @param lastSeenMillis millis-since-epoch when the phone last synced, or null if unknown.
     */
    fun rowStatus(lastSeenMillis: Long?): String {
        // Without a known sync time, no date is shown.
        if (lastSeenMillis == null) return "Paused"
        // The date in this phone's current time zone.
        val day = Instant.fromEpochMilliseconds(lastSeenMillis)
            .toLocalDateTime(TimeZone.currentSystemDefault()).date
        // Comes from the English enum name, e.g. MARCH becomes "March", whatever the locale.
        val month = day.month.name.lowercase().replaceFirstChar { it.uppercase() }
        // There is no year, e.g. "Paused, last synced 4 March".
        return "Paused, last synced ${day.dayOfMonth} $month"
    }
}
