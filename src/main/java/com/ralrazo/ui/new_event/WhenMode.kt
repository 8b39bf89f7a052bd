package com.ralrazo.ui.new_event

import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.LocalDate

/**
 * What the segmented selector is showing, derived from the rule text.
 *
 * ```
 * NoRepeat       # Date
 * RepeatingRules # "first sunday of month"
 * ManualInput    # "2026-03-06,2026-03-13,2026-03-20"
 * ```
 */
enum class WhenMode {
    NoRepeat,
    RepeatingRules,
    ManualInput;

    companion object {
        /**
         * Matches a single ISO-shaped date with no trailing segments. Only the
         * shape is checked: a malformed date still routes here.
         */
        private val IsoDate = Regex("""^\d{4}-\d{2}-\d{2}$""")

        /**
         * An empty rule, or one that is just [startDate], is NoRepeat; a rule made
         * only of ISO dates is ManualInput; anything else is RepeatingRules.
         */
        fun forRule(dslRule: String, startDate: LocalDate): WhenMode {
            val segments = splitTopLevel(dslRule)
            return when {
                segments.isEmpty() -> NoRepeat
                // Must stay ahead of the ManualInput check: the start date alone is ISO-shaped and
                // would otherwise count as a manual list. LocalDate.toString() gives the same
                // yyyy-mm-dd form.
                segments.size == 1 && segments.single() == startDate.toString() -> NoRepeat
                // all() is also true for zero segments, which is why the empty case is handled
                // first.
                segments.all { IsoDate.matches(it) } -> ManualInput
                else -> RepeatingRules
            }
        }
    }
}
