/*
 * Turns each kind of IcsFileProblem into a sentence for the user. messageFor picks the text for
 * each problem. The StoppedPartWay branch adds a cause from reason and, once some bytes have
 * arrived, how much was read. sizeLabel formats every byte count shown.
 */
package com.ralrazo.ics

import kotlin.math.round

/**
 * The words shown to a person when an `.ics` file can't be read.
 *
 * These are the text the user reads, so they stay plain: no file paths, no exception texts.
 */
object IcsFileProblemText {

    fun messageFor(problem: IcsFileProblem): String = when (problem) {
        IcsFileProblem.NoPermission ->
            "Calendite wasn't given permission to open that file. Try opening it from the " +
                "Files app instead."

        IcsFileProblem.NotFound ->
            "Calendite couldn't find that file. It may have been moved or deleted, or still be " +
                "downloading."

        IcsFileProblem.NotACalendar ->
            "That file doesn't look like a calendar, or it has no events in it."

        is IcsFileProblem.TooLargeForMemory ->
            "That file is too large for this phone's memory to import" +
                (problem.sizeBytes?.let { ", at ${sizeLabel(it)}" }.orEmpty()) +
                ". Try exporting a shorter span of dates and opening that instead."

        is IcsFileProblem.StoppedPartWay -> {
            val because = "because ${reason(problem.why)}."
            // Zero or a negative count both count as nothing read, so no size is shown.
            if (problem.readBytes <= 0L) {
                "Calendite couldn't read that file: it stopped before any of it arrived $because"
            } else {
                // With no known total, the " of …" part is dropped, giving for example "after 512
                // KB because …".
                val of = problem.sizeBytes?.let { " of ${sizeLabel(it)}" }.orEmpty()
                "Calendite couldn't finish reading that file: it stopped after " +
                    "${sizeLabel(problem.readBytes)}$of $because"
            }
        }
    }

    private fun reason(why: IcsFileProblem.Why): String = when (why) {
        IcsFileProblem.Why.PermissionLost ->
            "Calendite was no longer allowed to read it"
        IcsFileProblem.Why.FileGone ->
            "the file was moved or deleted while it was being read"
        IcsFileProblem.Why.Interrupted ->
            "the read was interrupted"
    }

    /** Whole kilobytes below a megabyte, tenths of a megabyte below ten, whole megabytes above. */
    fun sizeLabel(bytes: Long): String {
        val kilobyte = 1024.0
        val megabyte = kilobyte * 1024
        // Rounds to whole kilobytes but never shows less than one, so 0 or 100 bytes both read "1
        // KB".
        if (bytes < megabyte) return "${maxOf(1L, round(bytes / kilobyte).toLong())} KB"
        val mb = bytes / megabyte
        return if (mb < 10.0) {
            val tenths = round(mb * 10).toLong()
            // Whole tenths drop the decimal: 2,621,440 bytes is 2.5 MB, so tenths is 25 and the
            // label is "2.5 MB", while exactly 3 MiB gives "3 MB".
            if (tenths % 10 == 0L) "${tenths / 10} MB" else "${tenths / 10}.${tenths % 10} MB"
        } else "${round(mb).toLong()} MB"
    }
}
