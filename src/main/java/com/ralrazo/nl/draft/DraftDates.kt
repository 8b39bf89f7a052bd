package com.ralrazo.nl.draft

import com.ralrazo.ui.new_event.WhenMode
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.ManualDates
import kotlinx.datetime.LocalDate

/**
 * The dates the parser came to: the rule's pattern and its manual dates, split into what
 * repeats, when it starts and when it ends.
 */
internal data class DraftDates(
    val pattern: String,
    val manual: String,
    val startDate: LocalDate,
    val endDate: LocalDate?,
    val occurrenceLimit: Int?,
    val whenMode: WhenMode,
) {
    internal companion object {
        /**
         * @param said the date the text said, if it said one. A start bound in the rule comes
         * before it.
         */
        fun of(
            rule: String,
            said: LocalDate?,
            today: LocalDate,
            caveats: MutableList<String>,
        ): DraftDates {
            // Bounds are read only from the pattern part once manual dates are split off; the
            // manual part is passed on as split.
            val split = ManualDates.split(rule)
            val bounds = GroupBounds.of(split.pattern)
            val pattern = GroupBounds.unbounded(split.pattern)

            // The order is rule start bound, then the said date, then the first day from today.
            // firstDay runs only when both are null, so its caveat appears only then.
            val startDate = bounds.start ?: said ?: firstDay(rule, today, caveats)

            // Found after the start date because it takes it as input.
            val whenMode = WhenMode.forRule(rule, startDate)
            // A draft that does not repeat carries no pattern.
            val draftPattern = if (whenMode == WhenMode.NoRepeat) "" else pattern

            return DraftDates(
                pattern = draftPattern,
                manual = split.manual,
                startDate = startDate,
                endDate = bounds.end.takeIf { bounds.count == null },
                occurrenceLimit = bounds.count,
                whenMode = whenMode,
            )
        }

        /**
         * The first day the rule falls on from today, or today itself when the rule is blank
         * or has no such day. Either guess is added to the caveats.
         */
        private fun firstDay(rule: String, today: LocalDate, caveats: MutableList<String>): LocalDate {
            if (rule.isBlank()) {
                caveats += "No date was said, so I've put this on today."
                return today
            }
            val day = RuleField.firstDayOnOrAfter(rule, today)
            if (day != null) return day
            caveats += "I couldn't find when this next happens, so it starts today."
            return today
        }
    }
}
