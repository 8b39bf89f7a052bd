package com.ralrazo

import com.ralrazo.models.InnerEventAnchor

import kotlinx.datetime.LocalDate

/**
 * The Tabs whose screen is drawn as an overlay on top of the primary surface rather
 * than as the page itself.
 */
internal val OverlayTabs = setOf(
    Tab.NewEvent, Tab.NewEventGroup, Tab.EventGroupDetail, Tab.RotaDetail, Tab.EventDetail, Tab.InnerEventDetail,
    Tab.IcsImportPreview, Tab.ReceivedInvite,
)

/** The Tabs that live under "More". */
private val MORE_PAGES = setOf(
    Tab.More, Tab.Drafts, Tab.WaitingInvites, Tab.NotificationHistory, Tab.Settings, Tab.Tags,
    Tab.SavedPlaces, Tab.ZoneChange, Tab.CalendarSync,
    Tab.NotificationSettings, Tab.DefaultAlerts, Tab.NotesSettings,
    Tab.DataSources, Tab.CountrySettings, Tab.Sharing, Tab.LinkedDevices, Tab.RedeemCode, Tab.ScanAnything, Tab.SyncServer, Tab.Colours, Tab.OtherNames, Tab.DeveloperLogs, Tab.AppUpdate, Tab.AlphaUpdate, Tab.About, Tab.SendFeedback,
    Tab.Licences, Tab.Help,
)

/**
 * Index 0 is January, so a 1-based month number needs one subtracted.
 */
internal val MONTH_SHORT = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * Monday-first order, as in the ISO week.
 */
internal val DAY_HEADERS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/** One-letter weekday initials. */
internal val DAY_HEADERS_SHORT = listOf("M", "T", "W", "T", "F", "S", "S")

internal val DAY_FULL = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

internal val Tab.isUnderMore: Boolean get() = this in MORE_PAGES

/**
 * The occurrence closest to [near] among [occurrences]: the first on or after it,
 * else the latest before it, else [fallback].
 */
internal fun nearestOccurrence(occurrences: Collection<LocalDate>, near: LocalDate, fallback: LocalDate): LocalDate =
    occurrences.filter { it >= near }.minOrNull()
        ?: occurrences.maxOrNull()
        ?: fallback

/**
 * Wrap an event title onto lines of at most [charsPerLine] characters, breaking
 * between words. A word longer than a line is truncated with an ellipsis; and a
 * single-character trailing line is pulled up to the previous one so a stray letter
 * never hangs alone.
 */
internal fun wrapTitle(title: String, charsPerLine: Int = 9): String {
    // An empty title gives no lines, so the result is an empty string.
    val words = title.split(" ")
    val lines = mutableListOf<String>()
    var current = ""
    for (word in words) {
        val candidate = if (current.isEmpty()) word else "$current $word"
        if (candidate.length <= charsPerLine) {
            current = candidate
        } else {
            if (current.isNotEmpty()) lines.add(current)
            // An overlong word keeps charsPerLine minus one characters plus the ellipsis, so it
            // fills one line: with 9, "Wednesdays" becomes "Wednesda…". charsPerLine must be at
            // least 1, since take throws on a negative count.
            current = if (word.length > charsPerLine) word.take(charsPerLine - 1) + "…" else word
        }
    }
    if (current.isNotEmpty()) lines.add(current)
    // Don't leave a one-character word stranded on its own line: pull it up a line.
    if (lines.size >= 2 && lines.last().length == 1) {
        // The merged line can run past charsPerLine; for example, "Wednesday a" is 11 characters.
        val tail = lines.removeLast()
        lines[lines.lastIndex] = lines.last() + " " + tail
    }
    return lines.joinToString("\n")
}

/**
 * Map an inner event's stored timing anchor and offset onto an [InnerEventAnchor] and
 * a minute offset. A BEFORE_END offset is measured from the end, so the duration is added.
 * Returns null when there is no offset or the anchor is unknown.
 */
internal fun relativeAnchorOf(timingAnchor: String?, offsetMinutes: Int?, durationMinutes: Int): Pair<InnerEventAnchor, Int>? {
    // A null offset gives null even when the anchor is known.
    val offset = offsetMinutes ?: return null
    // For example, BEFORE_END with offset 15 and duration 60 gives FromEnd with 75.
    return when (timingAnchor) {
        "AFTER_START" -> InnerEventAnchor.FromStart to offset
        "BEFORE_END" -> InnerEventAnchor.FromEnd to offset + durationMinutes
        else -> null
    }
}
