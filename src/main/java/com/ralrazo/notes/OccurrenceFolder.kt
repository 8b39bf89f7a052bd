package com.ralrazo.notes

import com.ralrazo.models.EventSeries
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.spanEndDateFor
import kotlinx.datetime.LocalDate

/**
 * One occurrence's notes folder inside its event's folder: the days it covers, [start] to
 * [end] inclusive, and the variant it follows, if one is known.
 *
 * The folder is named by its dates: "2026-05-04", or "2026-05-04 to 2026-05-06" for an
 * occurrence over several days.
 */
data class OccurrenceFolder(
    val start: LocalDate,
    val end: LocalDate = start,
    val variantName: String? = null,
) {
    /** The folder's name. */
    val name: String get() = if (end == start) "$start" else "$start$RANGE$end"

    companion object {
        private const val RANGE = " to "
        private val NAME = Regex("""(\d{4}-\d{2}-\d{2})(?: to (\d{4}-\d{2}-\d{2}))?""")

        /** The occurrence a folder [name] stands for, or null when the name is not one. */
        fun parse(name: String): OccurrenceFolder? {
            val match = NAME.matchEntire(name) ?: return null
            val start = runCatching { LocalDate.parse(match.groupValues[1]) }.getOrNull() ?: return null
            val end = match.groupValues[2].takeIf { it.isNotEmpty() }
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: return null } ?: start
            return OccurrenceFolder(start, end).takeIf { end >= start }
        }
    }
}

/** The notes folder of this series' occurrence on [date]: a date span covers its whole span. */
fun EventSeries.occurrenceFolder(date: LocalDate): OccurrenceFolder =
    OccurrenceFolder(start = date, end = if (kind.isDateSpan) spanEndDateFor(date) else date)

/** The notes folder of [event]'s occurrence on [date]. */
@JvmName("occurrenceFolderOf")
fun occurrenceFolder(event: EventSeries, date: LocalDate): OccurrenceFolder = event.occurrenceFolder(date)
