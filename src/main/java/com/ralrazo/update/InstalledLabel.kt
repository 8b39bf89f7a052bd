/*
 * Turns the installed build into a label: developer builds show update time and fixed tags, other
 * builds show version name and code.
 */
package com.ralrazo.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.ralrazo.MONTH_SHORT
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun installedLabel(
    version: AppVersion,
    updatedAt: Instant?,
    zone: TimeZone = TimeZone.currentSystemDefault(),
): String =
    if (version.developerBuild) {
        // A null time yields null, which listOfNotNull drops, so the label then starts with
        // "release" and has no leading separator.
        val updated = updatedAt?.let { "Updated ${whenLabel(it, zone)}" }
        listOfNotNull(updated, "release", "22f52f2").joinToString(" · ")
    } else {
        val name = displayVersion(version.name)
        // Non-positive codes are left out; a display name 1.2 with code 7 gives "1.2 (7)".
        if (version.code > 0) "$name (${version.code})" else name
    }

private fun whenLabel(at: Instant, zone: TimeZone): String {
    val dt = at.toLocalDateTime(zone)
    val time = "${dt.hour.toString().padStart(2, '0')}:${dt.minute.toString().padStart(2, '0')}"
    return "${dt.day} ${MONTH_SHORT[dt.month.ordinal]}, $time"
}

@Composable
fun rememberInstalledLabel(updater: AppUpdater, version: AppVersion = updater.current): String {
    // Starts from version.updatedAt, then is overwritten by updater.updatedAt(); the fetch
    // restarts when that start value or the updater changes.
    val updatedAt by produceState<Instant?>(version.updatedAt, updater) { value = updater.updatedAt() }
    return installedLabel(version, updatedAt)
}
