package com.example.cal.ics

import com.example.cal.RuleOutput
import com.example.cal.time.TimeExpression
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

/**
 * A series that happens at several clock times a day is written as one event per time, each
 * with the uid [uidFor] gives. [join] puts such copies back together.
 */
object IcsTimeRuleJoin {
    private const val MARK = "#T"
    private val TICK = Regex("^(.+)$MARK(\\d{2})(\\d{2})(\\d{2})?$")

    /** The id of one clock time's copy. */
    data class Tick(val id: String, val time: LocalTime)

    /** The uid of the copy of series [id] at [time]: `id#T0900`. */
    fun uidFor(id: String, time: LocalTime): String {
        val hm = "${time.hour.toString().padStart(2, '0')}${time.minute.toString().padStart(2, '0')}"
        return "$id$MARK$hm${if (time.second != 0) time.second.toString().padStart(2, '0') else ""}"
    }

    /** The series id and time a per-time uid names, or null for any other id. */
    fun parse(localId: String): Tick? {
        val m = TICK.matchEntire(localId) ?: return null
        val time = runCatching {
            LocalTime(m.groupValues[2].toInt(), m.groupValues[3].toInt(), m.groupValues[4].ifEmpty { "0" }.toInt())
        }.getOrNull() ?: return null
        return Tick(m.groupValues[1], time)
    }

    /**
     * [events] with the per-time copies of each series joined into one event carrying their
     * times as a [IcsEvent.timeRule]; dates removed or added for only some of the times become
     * timed exclusions and additions. Copies that don't share one repeat are left as they are.
     */
    fun join(events: List<IcsEvent>, timeZone: TimeZone = TimeZone.currentSystemDefault()): List<IcsEvent> {
        val ticks = events.mapNotNull { e -> parse(e.uid)?.let { e to it } }
        val groups = ticks.groupBy { it.second.id }
        val joined = mutableListOf<IcsEvent>()
        val used = mutableSetOf<IcsEvent>()
        for ((id, copies) in groups) {
            val first = copies.first().first
            val sameShape = copies.all { (e, _) ->
                e.rrule == first.rrule && e.dtStart == first.dtStart && e.allDay == first.allDay && e.timeZone == first.timeZone && !e.allDay
            }
            if (!sameShape) continue
            val times = copies.map { (e, t) -> e.time ?: t.time }.distinct().sorted()
            val ex = copies.map { it.first.exDates.toSet() }
            val add = copies.map { it.first.rDates.toSet() }
            val commonEx = ex.reduce { a, b -> a intersect b }
            val commonAdd = add.reduce { a, b -> a intersect b }
            val base = copies.minBy { (e, t) -> e.time ?: t.time }.first
            joined += base.copy(
                uid = id,
                time = times.first(),
                timeRule = if (times.size > 1) TimeExpression.at(times) else null,
                exDates = commonEx.sorted(),
                rDates = commonAdd.sorted(),
                exOccurrences = copies.flatMap { (e, t) -> (e.exDates - commonEx).map { RuleOutput(it, e.time ?: t.time) } + e.exOccurrences }.distinct().sorted(),
                rOccurrences = copies.flatMap { (e, t) -> (e.rDates - commonAdd).map { RuleOutput(it, e.time ?: t.time) } + e.rOccurrences.filter { it.time != null } }.distinct().sorted() +
                    commonAdd.sorted().map { RuleOutput(it) },
            )
            used += copies.map { it.first }
        }
        return events.filterNot { it in used } + joined
    }

}
