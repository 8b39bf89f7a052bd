package com.example.cal.ics

import com.example.cal.RuleOutput
import com.example.cal.event.EventEngine
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus

/** Works out when an imported event happens. */
object IcsRecurrenceExpander {

    /**
     * The occurrences from today on: their [dates], the [occurrences] with their times, and
     * whether the repeat could be read ([complete]); when it could not, only the event's own
     * dates are given.
     */
    data class Expansion(val dates: List<LocalDate>, val occurrences: List<RuleOutput>, val complete: Boolean)

    /** How far ahead occurrences are worked out. */
    val HORIZON: DatePeriod = DatePeriod(years = 1)

    /** [event]'s occurrences from [today] to a year later, clock times in [timeZone]. */
    fun expand(event: IcsEvent, today: LocalDate, timeZone: TimeZone): Expansion {
        val last = today.plus(HORIZON)
        val all = runCatching { outputs(IcsSubDaily.split(event), last, timeZone) }
        val found = all.getOrElse {
            (listOf(RuleOutput(event.dtStart, event.time)) + event.rOccurrences).distinct().sorted()
        }.filter { it.date in today..last }
        return Expansion(found.map { it.date }.distinct(), found, all.isSuccess)
    }

    private fun outputs(event: IcsEvent, last: LocalDate, zone: TimeZone): List<RuleOutput> {
        val rule = event.rrule
        val timed = event.timeRule?.toString()
        val pattern = when {
            rule == null -> listOf(event.dtStart.toString())
            else -> rule.toDslRules(event.exDates, rule.toWeekConfig())
        }.map { clause -> if (timed != null && !clause.startsWith("!") && !clause.startsWith("LIMIT(")) "${timed}__&__$clause" else clause }
        val clauses = pattern +
            event.exRules.flatMap { it.toDslRules(weekConfig = it.toWeekConfig(), isExclusion = true) } +
            event.rOccurrences.map { it.toString() } +
            event.exOccurrences.map { "!$it" }
        val until = listOfNotNull(last, rule?.until).min()
        fun occurrencesOf(rules: List<String>) =
            EventEngine("", rules, event.dtStart, startTime = event.time, timeZone = zone, weekConfig = rule?.toWeekConfig() ?: com.example.cal.WeekConfig())
                .outputsBetween(event.dtStart, until).map { if (it.time == null && event.time != null) it.copy(time = event.time) else it }
        var found = occurrencesOf(clauses)
        // COUNT counts the rule's own occurrences; the removed and added ones apply after it.
        rule?.count?.let { count ->
            val own = occurrencesOf(pattern.filterNot { it.startsWith("!") }).take(count).toSet()
            found = found.filter { it in own || it in event.rOccurrences }
        }
        return found
    }
}
