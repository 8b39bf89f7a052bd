package com.ralrazo.ui.screens.backupfile

import com.ralrazo.backup.BackupFileCounts

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Turn the file's facts into the words the screen prints:
 * file names, dates, sizes and counts.
 */
object BackupFileText {

    /** The name first offered for a new backup file, dated today. */
    fun suggestedFileName(
        nowMillis: Long = Clock.System.now().toEpochMilliseconds(),
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ): String =
        "Calendite ${Instant.fromEpochMilliseconds(nowMillis).toLocalDateTime(zone).date}" +
            ".calendite-backup"

    /**
     * The date and time, in the given time zone, on a 24-hour clock.
     */
    fun dateTime(epochMillis: Long, zone: TimeZone = TimeZone.currentSystemDefault()): String {
        val at = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(zone)
        return "${day(at)}, ${time(at)}"
    }

    /**
     * When the last file out was saved.
     *
     * A save made today says only the time. Any other day is
     * named by the date.
     */
    fun lastSaved(
        epochMillis: Long,
        nowMillis: Long = Clock.System.now().toEpochMilliseconds(),
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ): String {
        val at = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(zone)
        val today = Instant.fromEpochMilliseconds(nowMillis).toLocalDateTime(zone).date
        // Compares calendar dates in the zone, not a 24-hour span. A save at 23:59 reads as
        // another day one minute later.
        return if (at.date == today) {
            "Last saved today, ${time(at)}"
        } else {
            "Last saved ${day(at)}"
        }
    }

    /**
     * The size a file box shows.
     *
     * Below a megabyte it is whole kilobytes rounded up, so a real
     * file never reads as nothing; from a megabyte up it is rounded
     * to one place. A negative size shows nothing.
     */
    fun size(bytes: Long): String =
        when {
            bytes < 0 -> ""
            // Rounds up to whole kilobytes: 1 byte reads 1 KB, 1,048,575 bytes reads 1024 KB, and
            // 0 bytes reads 0 KB.
            bytes < 1024L * 1024 -> "${(bytes + 1023) / 1024} KB"
            else -> {
                // Rounds to the nearest tenth of a megabyte by adding half a megabyte before
                // dividing. For example, 1,100,000 bytes gives 10 tenths, shown as 1.0 MB.
                val tenths = (bytes * 10 + 512 * 1024) / (1024 * 1024)
                "${tenths / 10}.${tenths % 10} MB"
            }
        }

    /** "1,240 events, 310 notes". */
    fun eventsAndNotes(counts: BackupFileCounts): String =
        "${plural(counts.events, "event")}, " +
            plural(counts.notes, "note")

    /**
     * Only a count of exactly one is singular, so 0 gives "0 events".
     */
    fun plural(count: Int, noun: String): String =
        "${grouped(count)} $noun${if (count == 1) "" else "s"}"

    /** The digits grouped in threes with commas. */
    fun grouped(count: Int): String =
        count.toString().reversed().chunked(3).joinToString(",").reversed()

    private fun day(at: LocalDateTime): String =
        "${at.date.day} ${MONTHS[at.date.month.ordinal]} ${at.date.year}"

    /**
     * Both parts are padded to two digits, so 9:05 reads 09:05.
     */
    private fun time(at: LocalDateTime): String =
        "${at.hour.toString().padStart(2, '0')}:${at.minute.toString().padStart(2, '0')}"

    /**
     * These must stay in calendar order, since day() indexes them by the zero-based month ordinal.
     */
    private val MONTHS = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )
}
