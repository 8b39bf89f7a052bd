package com.example.cal.enums

/** What a day-of-month or day-of-year rule does in a month or year that lacks that day. */
enum class MissingDayPolicy {
    /** Skip that month or year. */
    SKIP,

    /** Use the month's last day (28 February for 29 February). */
    CLAMP,

    /** Keep counting into the next month (1 March for 29 February). */
    NEXT;

    companion object {
        /** The text written after a rule for [policy]: nothing for [SKIP], else `(CLAMP)` / `(NEXT)`. */
        fun suffixFor(policy: MissingDayPolicy): String = if (policy == SKIP) "" else "(${policy.name})"

        /** The policy named by a suffix's content (`""`, `CLAMP`, `NEXT`, brackets allowed). */
        fun fromSuffix(suffix: String): MissingDayPolicy {
            val name = suffix.trim().removePrefix("(").removeSuffix(")").trim()
            return entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: SKIP
        }
    }
}
