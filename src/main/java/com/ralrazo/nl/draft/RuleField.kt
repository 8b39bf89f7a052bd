package com.ralrazo.nl.draft

import com.example.cal.RuleFactory
import com.example.cal.event.EventEngine
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.LocalDate

object RuleField {

    private const val MINUTES_PER_HOUR = 60

    /**
     * The lookbehind keeps these words from matching when a letter comes right before them.
     */
    private val WITHIN_DAY = Regex("(?<![A-Za-z])(Hourly|Minutely|Secondly)(\\d*)")
    /**
     * An opening parenthesis right after the step is what marks a repeat that gives its own hours.
     */
    private val WINDOW = Regex("(?<![A-Za-z])(?:Hourly|Minutely|Secondly)\\d*\\(")

    /**
     * The trimmed rule when every top-level clause is structurally valid,
     * or the empty string with a caveat when one is not.
     */
    fun checked(rule: String, caveats: MutableList<String>): String {
        // A blank rule means "does not repeat" and adds no caveat.
        if (rule.isBlank()) return ""
        // A single bad top-level clause discards the whole rule, not just that clause.
        return if (splitTopLevel(rule).all(RuleFactory::isStructurallyValidClause)) {
            rule.trim()
        } else {
            caveats +=
                "I could not understand how this repeats, so it does not repeat."
            ""
        }
    }

    /** A repeat that declares its own daily hours. */
    fun suppliesItsOwnTimes(rule: String): Boolean =
        WINDOW.containsMatchIn(rule)

    /**
     * The smallest step of a sub-day `Hourly`/`Minutely`/`Secondly` rule,
     * in minutes, or null when the rule has none.
     */
    fun stepWithinDayMinutes(rule: String): Int? =
        WITHIN_DAY.findAll(rule).minOfOrNull { match ->
            val interval = match.groupValues[2].toIntOrNull() ?: 1
            // For example, "Hourly2" gives 120 and "Minutely15" gives 15, so the result is 15. Any
            // `Secondly` gives 0, so it always wins the minimum.
            when (match.groupValues[1]) {
                "Hourly" -> interval * MINUTES_PER_HOUR
                "Minutely" -> interval
                else -> 0
            }
        }

    /**
     * The first day on or after [today] that the rule lands on, or null
     * when `EventEngine` cannot work it out.
     */
    fun firstDayOnOrAfter(rule: String, today: LocalDate): LocalDate? =
        runCatching { EventEngine("", splitTopLevel(rule), today).nextOccurrence(today) }.getOrNull()
}
