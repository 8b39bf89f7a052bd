package com.ralrazo.background

import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * "Last Synced 10:00", or "Not Synced Yet" when nothing has run.
 */
fun lastSyncedLabel(
    record: BackgroundSyncRecord?,
    zone: TimeZone,
): String {
    if (record == null) return "Not Synced Yet"
    // The minute of day comes from the local time in zone, so 10:30 gives 630.
    val at = Instant.fromEpochMilliseconds(record.atEpochMillis).toLocalDateTime(zone)
    return "Last Synced ${clockLabel(at.hour * MINUTES_PER_HOUR + at.minute)}"
}

/**
 * "12 changes. Next at about 11:30." - the changes part is left out when nothing has
 * run yet.
 */
fun lastSyncDetail(
    record: BackgroundSyncRecord?,
    scheduled: BackgroundSyncSetting,
    nowMinuteOfDay: Int,
): String =
    listOfNotNull(
        record?.let { changesLabel(it.changes) },
        nextSyncLabel(scheduled, nowMinuteOfDay),
    ).joinToString(" ")

/**
 * 1 takes the singular, and 0 is spelled out instead of "0 changes."
 */
private fun changesLabel(changes: Int): String =
    when (changes) {
        0 -> "No changes."
        1 -> "1 change."
        else -> "$changes changes."
    }

/**
 * nextSync is null only when there are no sync times, and then this fallback is used.
 */
private fun nextSyncLabel(
    scheduled: BackgroundSyncSetting,
    nowMinuteOfDay: Int,
): String =
    scheduled.nextSync(nowMinuteOfDay)?.let { next ->
        "Next at about ${clockLabel(next.minuteOfDay)}."
    } ?: "Next when you open Calendite."

/**
 * The sentence under the syncs-a-day count, saying what does and doesn't happen in
 * the background.
 */
fun backgroundSyncHint(
    setting: BackgroundSyncSetting,
    batteryOptimisationOff: Boolean,
): String =
    when {
        // This is checked first, so with no background runs the battery condition is never
        // mentioned.
        !setting.frequency.runsInBackground ->
            "No background syncs. Calendite syncs every time you open it."

        // This matches scheduled(), which runs hourly while the chosen frequency is not allowed.
        !setting.mayBeChosen(batteryOptimisationOff) ->
            "Syncing every hour until battery optimisation is off. " +
                "Calendite also syncs every time you open it."

        else ->
            "${setting.countLabel()}. Calendite also syncs every time you open it."
    }
