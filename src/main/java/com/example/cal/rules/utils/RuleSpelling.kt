package com.example.cal.rules.utils

/**
 * Older rule spellings (those of the language model and of older partners) and the current one.
 *
 * | older             | current          |
 * |-------------------|------------------|
 * | `-Tag(Work)`      | `!Tag(Work)`     |
 * | `MOON(FULL)`      | `Moon(FULL)`     |
 * | `WD~=25Dec`       | `WD~25Dec`       |
 * | `DAY__OF__LENT`   | `Day__OF__LENT`  |
 * | `Mon,Fri`         | `Mon, Fri`       |
 */
object RuleSpelling {
    private val NEGATIVE_SELECTOR = Regex("^-(?=[A-Za-z@({])")

    /** [rule] in the current spelling; a rule already so spelled comes back unchanged. */
    fun modernise(rule: String): String {
        if (rule.isBlank()) return rule
        val split = ManualDates.split(rule)
        val pattern = splitTopLevel(split.pattern).joinToString(", ") { clause(it) }
        return ManualDates.join(pattern, split.manual)
    }

    private fun clause(clause: String): String {
        var c = clause.replace(NEGATIVE_SELECTOR, "!")
        c = c.replace("MOON(", "Moon(").replace("~=", "~")
        c = c.replace(Regex("^(!?)DAY__OF__"), "$1Day__OF__")
        if (c.startsWith("{") && c.endsWith("}")) {
            c = "{" + splitTopLevel(c.substring(1, c.length - 1)).joinToString(", ") { clause(it) } + "}"
        }
        return c
    }
}
