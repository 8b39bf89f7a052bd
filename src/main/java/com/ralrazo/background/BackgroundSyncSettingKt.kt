/*
 * Builds the on-screen sentences from a setting's sync schedule. The count and diagram texts count
 * syncTimes(), which is empty when the frequency doesn't run in the background.
 */
package com.ralrazo.background

/** The count line: "3 syncs a day". */
fun BackgroundSyncSetting.countLabel(): String =
    when (val count = syncTimes().size) {
        0 -> "No background syncs"
        1 -> "1 sync a day"
        else -> "$count syncs a day"
    }

/**
 * The one-line cost note that follows the count.
 */
fun BackgroundSyncSetting.zoneLabel(batteryOptimisationOff: Boolean): String =
    when {
        !frequency.runsInBackground -> "Nothing runs in the background."
        // The Red case with battery optimisation off must come before plain Red, or it would never
        // be reached.
        frequency.zone == SyncZone.Red && batteryOptimisationOff -> "Uses more battery."
        frequency.zone == SyncZone.Red -> "Needs battery optimisation off."
        frequency.zone == SyncZone.Green -> "Easy on your battery."
        else -> "Changes made elsewhere can arrive late."
    }

/** The diagram's sentence: "3 syncs between 08:00 and 18:00". */
fun BackgroundSyncSetting.diagramDescription(): String {
    // Counts both ends of the hours, so 08:00 to 18:00 in steps of 300 minutes gives 480, 780 and
    // 1080, which is three.
    val count = syncTimes().size
    if (count == 0) return "No background syncs"
    return "$count ${if (count ==
        1
    ) {
        "sync"
    } else {
        "syncs"
    }} between ${clockLabel(hours.from)} and ${clockLabel(hours.until)}"
}
