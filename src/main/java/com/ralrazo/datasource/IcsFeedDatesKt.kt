package com.ralrazo.datasource

import com.example.cal.ics.IcsEvent
import com.example.cal.ics.IcsRecurrenceExpander
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.time.Clock

/**
 * The days on which [this] feed event happens from [today] onwards,
 * as expanded by [IcsRecurrenceExpander].
 */
fun IcsEvent.feedDates(
    timeZone: TimeZone,
    today: LocalDate = Clock.System.todayIn(timeZone),
): IcsRecurrenceExpander.Expansion = IcsRecurrenceExpander.expand(this, today, timeZone)

/**
 * A human notice for when a feed publishes the *same* entry more than
 * once in a day, or null when none do. Names the affected entries
 * rather than a bare count so it's obvious which are meant by it.
 */
fun withinDayNotice(titles: Collection<String>): String? {
    // Blank titles are dropped and repeats collapsed, so the count is of distinct entry names, not
    // of how often each repeats.
    val names = titles.filter { it.isNotBlank() }.distinct()
    if (names.isEmpty()) return null
    // Only the first three names are listed, e.g. five names give "A, B, C and others".
    val listed = names.take(3).joinToString(", ") + if (names.size > 3) " and others" else ""
    val subject = if (names.size == 1) "1 entry repeats" else "${names.size} entries repeat"
    return "$subject more than once a day ($listed). Their days are kept, not their times."
}
