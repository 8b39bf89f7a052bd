/*
 * Checks LogHistory's retention and queries against a clock and zone set by the test. Lines with
 * no event tag are trimmed after a week. Lines tied to an event last as long as that event's
 * EventLife allows, and LogRetention.lifeOf works out such a life from stored calendar facts. The
 * clock reads now, which log sets before each append, so every record is stamped with the time
 * passed in. eventLife looks ids up in lives, so each tagged line needs an entry there before
 * trim.
 */
package com.ralrazo.logger

import com.ralrazo.logger.retention.EventLife
import com.ralrazo.logger.retention.LogRetention
import dev.diagnostics.LogLevel
import dev.diagnostics.LogQuery
import dev.diagnostics.LogRecord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn

class LogHistoryTest {
    /**
     * Milliseconds in one day.
     */
    private val day = 24L * 60 * 60 * 1000
    private val zone = TimeZone.UTC
    private var now = 0L
    private val lives = mutableMapOf<String, EventLife>()
    /**
     * getValue throws for an id with no entry in lives.
     */
    private val history = LogHistory(clock = { now }, zone = { zone }, eventLife = { id, _ -> lives.getValue(id) })

    private fun midnight(date: String) = LocalDate.parse(date).atStartOfDayIn(zone).toEpochMilliseconds()

    /**
     * Setting now before append is what stamps the record, since the record itself is built with
     * timestamp 0.
     */
    private fun log(at: Long, event: String? = null, level: LogLevel = LogLevel.DEBUG, tag: String = "T") {
        now = at
        history.append(LogRecord(0, 0, level, tag, "at $at", filterTag = event))
    }

    private fun kept() = history.snapshot().map { it.filterTag to it.timestamp }

    @Test
    fun `unattached lines go after a week, an event's lines when its life says so`() {
        val t = midnight("2026-03-10")
        lives["once"] = EventLife.OneOff(LocalDate.parse("2026-03-10"))
        lives["weekly"] = EventLife.Recurring(lastOccurrence = null)
        lives["gone"] = EventLife.Gone(lastLineAt = t)
        // Eight days old with no event: past the week, so it is trimmed.
        log(t - 8 * day)
        log(t - 6 * day)
        // With no known last occurrence, the line at 91 days is dropped and the one at 89 is kept,
        // so the limit falls between the two.
        log(t - 91 * day, "weekly")
        log(t - 89 * day, "weekly")
        log(t, "once")
        log(t, "gone")

        history.trim(t)
        // The kept lines stay in the order they were appended, not in time order: the weekly line
        // from 89 days back comes after the one from 6 days back.
        assertEquals(listOf(null to t - 6 * day, "weekly" to t - 89 * day, "once" to t, "gone" to t), kept())

        // The one-off is kept through its last day and two more, then dropped whole.
        history.trim(midnight("2026-03-13") - 1)
        assertEquals(listOf("once", "gone"), kept().map { it.first })
        history.trim(midnight("2026-03-13"))
        assertEquals(listOf("gone"), kept().map { it.first })

        // A vanished event keeps its lines 30 days past its last one.
        history.trim(t + LogRetention.GONE_MILLIS)
        assertEquals(listOf("gone"), kept().map { it.first })
        history.trim(t + LogRetention.GONE_MILLIS + 1)
        assertEquals(emptyList(), kept())
    }

    @Test
    fun `a recurring event goes once its last occurrence is two days past`() {
        lives["series"] = EventLife.Recurring(LocalDate.parse("2026-03-10"))
        log(midnight("2026-03-01"), "series")
        // Its last occurrence is 10 March, so the line is still kept at midnight on the 12th and
        // gone at midnight on the 13th.
        history.trim(midnight("2026-03-12"))
        assertEquals(1, kept().size)
        history.trim(midnight("2026-03-13"))
        assertEquals(0, kept().size)
    }

    @Test
    fun `an event's life is read from its calendar facts`() {
        // Every case shares the end date of 1 May and the last line at 7, so only the varied
        // argument decides the life.
        fun life(present: Boolean = true, start: String? = "2026-03-10", span: String? = null, rule: String? = null) =
            LogRetention.lifeOf(present, start, span, endDate = "2026-05-01", resolvedEndDate = null, dslRule = rule, lastLineAt = 7)

        // An event that is no longer present is Gone from its last line, whatever its dates.
        assertEquals(EventLife.Gone(7), life(present = false))
        // A start that does not parse is treated as recurring with no known last occurrence.
        assertEquals(EventLife.Recurring(null), life(start = "not a date"))
        // A rule that is a single date makes a one-off on that date.
        assertEquals(EventLife.OneOff(LocalDate.parse("2026-03-10")), life(rule = "2026-03-10"))
        // A span date takes the place of the start, making a one-off on the 12th.
        assertEquals(EventLife.OneOff(LocalDate.parse("2026-03-12")), life(span = "2026-03-12"))
        // A real rule makes the event recurring and ending on its end date.
        assertEquals(EventLife.Recurring(LocalDate.parse("2026-05-01")), life(rule = "every monday"))
    }

    @Test
    fun `the viewer sees matching lines newest first, and nothing after clear`() = runBlocking {
        log(1_000, tag = "A")
        log(2_000, "e1", LogLevel.WARNING, tag = "A")
        log(3_000, "e1", LogLevel.ERROR, tag = "B")
        log(4_000, "e2", LogLevel.ERROR, tag = "A")

        val messages = { q: LogQuery -> history.select(q).map { it.message } }
        // With an empty query every line comes back, newest first.
        assertEquals(listOf("at 4000", "at 3000", "at 2000", "at 1000"), messages(LogQuery()))
        // Level and tag must both match: the DEBUG line at 1000 and the B line at 3000 are left
        // out.
        assertEquals(listOf("at 4000", "at 2000"), messages(LogQuery(levels = setOf(LogLevel.WARNING, LogLevel.ERROR), tag = "A")))
        assertEquals(listOf("at 3000", "at 2000"), messages(LogQuery(filterTag = "e1")))
        // The since bound is inclusive: the line at exactly 3000 is kept.
        assertEquals(listOf("at 3000"), messages(LogQuery(filterTag = "e1", sinceEpochMillis = 3_000)))
        // Each filter tag is listed once, and untagged lines add nothing.
        assertEquals(listOf("e1", "e2"), history.filterTags())

        history.clear()
        assertEquals(emptyList(), history.observe(LogQuery()).first())
        log(5_000)
        // The ids carry on after clear: the four earlier appends took 1 to 4, so this one gets 5.
        assertEquals(5L, history.observe(LogQuery()).first().single().id)
    }
}
