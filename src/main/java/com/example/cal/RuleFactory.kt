/*
 * Turns rule text into Rule objects. getRuleForString and parseRule split the text into top-level
 * clauses. group reads the bound clauses (start, time, count and so on) and parses every other
 * clause through parseClause. parseClause deals with `!` exclusions, `LIMIT(…)` and `__&__`
 * intersections, then hands each term to parseTerm. parseTerm either recurses into a bracketed
 * group or calls parseAtom, which tries the atom forms in a fixed order and takes the first that
 * matches. fail and wrap make every parse error surface as InvalidRuleException.
 */
package com.example.cal

import com.example.cal.enums.MissingDayPolicy
import com.example.cal.rules.AdjustedRule
import com.example.cal.rules.CategoryRule
import com.example.cal.rules.Clause
import com.example.cal.rules.ClauseOp
import com.example.cal.rules.CycleRule
import com.example.cal.rules.DateTimeLiteralRule
import com.example.cal.rules.DaySelector
import com.example.cal.rules.EasterRule
import com.example.cal.rules.GroupedRule
import com.example.cal.rules.IntersectionRule
import com.example.cal.rules.MonthDayRule
import com.example.cal.rules.MonthRule
import com.example.cal.rules.MoonRule
import com.example.cal.rules.NthWeekdayRule
import com.example.cal.rules.OfRule
import com.example.cal.rules.Period
import com.example.cal.rules.Rule
import com.example.cal.rules.RuleContext
import com.example.cal.rules.SelectorRule
import com.example.cal.rules.SingleDateRule
import com.example.cal.rules.SpanRule
import com.example.cal.rules.SubDailyRule
import com.example.cal.rules.SunRule
import com.example.cal.rules.TimeOfDayRule
import com.example.cal.rules.UnionRule
import com.example.cal.rules.WeekdayRule
import com.example.cal.rules.Words
import com.example.cal.rules.YearDateRule
import com.example.cal.rules.limitItems
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.easter.EasterDay
import com.example.cal.rules.utils.season.NamedSpan
import com.example.cal.rules.utils.season.Season
import com.example.cal.rules.utils.splitOutside
import com.example.cal.rules.utils.splitTopLevel
import com.example.cal.time.TimeExpression
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/** Thrown for rule text the engine can't read. */
class InvalidRuleException(message: String) : IllegalArgumentException(message)

/** Reads rule text into [Rule]s. */
object RuleFactory {
    private const val DAYS = "Mon|Tue|Wed|Thu|Fri|Sat|Sun"
    private const val MONTHS = "Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec"
    private val CYCLE = Regex("^(Day|Weekly|Monthly|Yearly)(\\d*)$")
    private val WEEKDAY = Regex("^($DAYS|WD|WE)(\\d*)$")
    /**
     * Group 2 is an optional underscore that selects the by-week form. For example, "2_Mon3" gives
     * ordinal 2, by-week, Monday and interval 3; "-1Fri" gives the last Friday with interval 1.
     */
    private val NTH = Regex("^(-?\\d+)(_?)($DAYS|WD|WE)(\\d*)$")
    /**
     * For example, "15Month3(CLAMP)" gives day 15, interval 3 and policy CLAMP; "-1Month" gives
     * the last day, every month, with an empty policy group.
     */
    private val MONTHDAY = Regex("^(-?\\d+)Month(\\d*)(?:\\((CLAMP|NEXT)\\))?$")
    /**
     * For example, "29Feb(NEXT)" gives day 29, month Feb, an empty interval group and policy NEXT.
     */
    private val YEARDATE = Regex("^(\\d{1,2})($MONTHS)(\\d*)(?:\\((CLAMP|NEXT)\\))?$")
    private val MONTH = Regex("^($MONTHS)(\\d*)$")
    /**
     * Group 1 is the day selector, group 2 an optional comparison and group 3 the anchor, written
     * either as day+month or as an ISO date. For example, "WD~>=25Dec" gives "WD", ">=" and
     * "25Dec".
     */
    private val ADJUSTED = Regex("^(!?WORKDAY|WD|WE|Day|DAY|$DAYS)~(<=|>=|<|>|=)?(\\d{1,2}(?:$MONTHS)|\\d{4}-\\d{2}-\\d{2})$")
    private val MOON = Regex("^Moon\\(([^)]*)\\)$")
    private val SELECTOR = Regex("^(Tag|Event)\\(([A-Za-z0-9_ -]+?)(?:@([A-Z][A-Za-z0-9]*))?\\)$")
    private val BUSY = Regex("^Busy\\(([A-Z][A-Za-z0-9]*)\\)$")
    private val EASTER = Regex("^Easter(?:\\(([^)]*)\\))?$")
    /**
     * An all-caps token with an optional all-caps form in brackets. For example, "ABC(XY)" gives
     * token "ABC" and form "XY".
     */
    private val SPAN = Regex("^([A-Z][A-Z_]+)(?:\\(([A-Z]+)\\))?$")
    /**
     * Left side of an `__OF__` rule with an ordinal. For example, "2__Mon" gives 2 and "Mon".
     */
    private val OF_ORDINAL = Regex("^(-?\\d+)__(.+)$")
    private val WEEK_NO = Regex("^WEEK(\\d{1,2})$")

    /** Names a category may not take, since they are words of the rule language. */
    private val RESERVED = setOf(
        "Day", "Weekly", "Monthly", "Yearly", "WD", "WE", "WORKDAY", "DAY", "MONTH", "YEAR", "WEEK", "LIMIT",
        "Moon", "MOON", "Easter", "Tag", "Event", "Busy", "Hourly", "Minutely", "Secondly", "SUNRISE", "SUNSET",
        "STARTS_ON", "ENDS_ON", "ENDS_AFTER", "INHERIT",
    ) + DAYS.split('|') + MONTHS.split('|')

    /**
     * The rule [rule] (one clause, or several), evaluated from [startDate]; null for blank text.
     * Throws [InvalidRuleException] for text it can't read.
     */
    fun getRuleForString(
        rule: String,
        startDate: LocalDate,
        categoryDateProvider: CategoryDateProvider = CategoryDateProvider.Empty,
        clock: RuleClock = RuleClock.DEFAULT,
        place: GeoPoint? = null,
    ): Rule? {
        // Blank or whitespace-only text has no rule at all, so the result is null rather than an
        // exception.
        if (rule.isBlank()) return null
        val context = RuleContext(startDate, categoryDateProvider, clock, place = place)
        val clauses = splitTopLevel(rule)
        // Only a lone, plain, positive clause is returned unwrapped. An exclusion, a LIMIT or a
        // bound only has meaning against other clauses, so each of those goes through a
        // GroupedRule.
        if (clauses.size == 1 && !clauses[0].startsWith("!") && !GroupBounds.isBound(clauses[0]) && !clauses[0].startsWith("LIMIT(")) {
            // The clause's op is ADD here, so taking just its rule loses nothing.
            return parseClause(context, clauses[0]).rule
        }
        return parseRule(context, rule)
    }

    /** The whole rule [rule] — its clauses left to right, its top-level bounds, its hand-picked dates. */
    fun parseRule(context: RuleContext, rule: String): GroupedRule = group(context, splitTopLevel(rule), rule)

    /** Whether every top-level clause of [part] reads as a rule. */
    fun isStructurallyValid(part: String): Boolean {
        // Text that splits into no clauses counts as invalid.
        val clauses = splitTopLevel(part)
        return clauses.isNotEmpty() && clauses.all { isStructurallyValidClause(it) }
    }

    /** Whether one clause reads as a rule (bound clauses included). */
    fun isStructurallyValidClause(clause: String): Boolean {
        if (clause.isBlank()) return false
        // Bound clauses are accepted without parsing, because parseClause does not read them.
        if (GroupBounds.isBound(clause)) return true
        // Only the syntax is checked, against a fixed 2000-01-01 context with no categories.
        // runCatching turns any throwable, not only InvalidRuleException, into false.
        return runCatching { parseClause(RuleContext(LocalDate(2000, 1, 1)), clause.trim()) }
            .onFailure { e -> RuleDiagnostics.debug { "Invalid clause '$clause': ${e.message}" } }
            .isSuccess
    }

    /** Whether [dslRule]'s occurrences depend on a place (it follows the sun). */
    fun needsPlace(dslRule: String): Boolean = SunRule.appearsIn(dslRule)

    private fun group(context: RuleContext, parts: List<String>, text: String): GroupedRule {
        val bounds = GroupBounds.read(parts)
        // When the bounds give a start, the clauses are parsed from that date, with the bound's
        // start time if it has one, else the outer one. The GroupedRule itself still keeps the
        // outer context.
        val inner = if (bounds.start != null) context.copy(startDate = bounds.start, startTime = bounds.startTime ?: context.startTime) else context
        // Bound clauses are removed before parsing, since parseClause would reject them as
        // unrecognised.
        val clauses = parts.filterNot { GroupBounds.isBound(it) }.map { parseClause(inner, it) }
        return GroupedRule(context, clauses, bounds, text)
    }

    /** One clause: `!` for an exclusion, `LIMIT(…)`, then `__&__`-joined terms. */
    internal fun parseClause(context: RuleContext, text: String): Clause {
        val t = text.trim()
        fail(t.isEmpty()) { "An empty clause" }
        // `!WORKDAY~…` is a positive clause about non-workdays.
        if (t.startsWith("!") && !t.startsWith("!WORKDAY~")) {
            // The inner clause must be an ADD. So "!!x" fails (its inner clause is a SUBTRACT),
            // and so does "!LIMIT(…)" (its inner clause is a LIMIT).
            val inner = parseClause(context, t.substring(1))
            fail(inner.op != ClauseOp.ADD) { "A doubled exclusion in '$t'" }
            // The kept text includes the leading `!`.
            return Clause(ClauseOp.SUBTRACT, inner.rule, t)
        }
        if (t.startsWith("LIMIT(") && t.endsWith(")")) {
            // substring(6, length-1) strips "LIMIT(" and ")". For example, "LIMIT(Jan.Feb)" gives
            // ["Jan", "Feb"].
            val items = t.substring(6, t.length - 1).split('.').map { it.trim() }
            // "LIMIT()" and "LIMIT(Jan..Feb)" both produce an empty item and are rejected.
            fail(items.any { it.isEmpty() }) { "An empty LIMIT item in '$t'" }
            return Clause(ClauseOp.LIMIT, wrap { limitItems(context, items) }, t)
        }
        val terms = splitOutside(t, "__&__")
        fail(terms.any { it.isEmpty() }) { "An empty side of __&__ in '$t'" }
        // With one term the whole trimmed clause is parsed; with several, each term is parsed and
        // their intersection taken.
        val rule = if (terms.size == 1) parseTerm(context, t) else IntersectionRule(context, terms.map { parseTerm(context, it) })
        return Clause(ClauseOp.ADD, rule, t)
    }

    /** A group or an atom. */
    private fun parseTerm(context: RuleContext, text: String): Rule {
        val t = text.trim()
        // Groups recurse through group, so a nested group can carry its own bounds and its own
        // start date.
        if (GroupBounds.isGroup(t)) {
            val parts = splitTopLevel(GroupBounds.inner(t))
            fail(parts.isEmpty()) { "An empty group" }
            return group(context, parts, t)
        }
        // parseAtom returning null means no form matched. This is the only place that case becomes
        // an error.
        return wrap { parseAtom(context, t) ?: throw InvalidRuleException("Unrecognised rule '$t'") }
    }

    private fun parseAtom(c: RuleContext, t: String): Rule? {
        // The date-time literal is tried before the bare date, and both before every pattern, so
        // ISO text never reaches the category or span forms.
        if (DateTimeLiteralRule.matches(t)) return DateTimeLiteralRule(c, RuleOutput.parse(t))
        if (SingleDateRule.matches(t)) return SingleDateRule(c, LocalDate.parse(t))
        // Any text with `__OF__` or `~` is committed to parseOf or parseAdjusted, which throw
        // rather than fall through to later forms.
        if (t.contains("__OF__")) return parseOf(c, t)
        if (t.contains('~')) return parseAdjusted(c, t)
        // For example, "Weekly2" gives a weekly cycle with interval 2; "Day" gives interval 1.
        CYCLE.matchEntire(t)?.let { return CycleRule(c, it.groupValues[1], interval(it.groupValues[2])) }
        WEEKDAY.matchEntire(t)?.let { m ->
            val (days, label) = weekdays(m.groupValues[1])
            return WeekdayRule(c, days, interval(m.groupValues[2]), label)
        }
        NTH.matchEntire(t)?.let { m ->
            val (days, label) = weekdays(m.groupValues[3])
            val byWeek = m.groupValues[2] == "_"
            // The by-week form takes only a single weekday. The two-letter tokens WD and WE are
            // rejected, so "2_WD" fails.
            fail(byWeek && m.groupValues[3].length == 2) { "No by-week form of ${m.groupValues[3]}" }
            // The label loses a trailing "s" before it is used with an ordinal.
            return NthWeekdayRule(c, m.groupValues[1].toInt(), days, byWeek, interval(m.groupValues[4]), label.removeSuffix("s"))
        }
        MONTHDAY.matchEntire(t)?.let { m ->
            return MonthDayRule(c, m.groupValues[1].toInt(), interval(m.groupValues[2]), MissingDayPolicy.fromSuffix(m.groupValues[3]))
        }
        YEARDATE.matchEntire(t)?.let { m ->
            return YearDateRule(c, m.groupValues[1].toInt(), Words.monthOf(m.groupValues[2])!!, interval(m.groupValues[3]), MissingDayPolicy.fromSuffix(m.groupValues[4]))
        }
        MONTH.matchEntire(t)?.let { m -> return MonthRule(c, Words.monthOf(m.groupValues[1])!!, interval(m.groupValues[2])) }
        MOON.matchEntire(t)?.let { return parseMoon(c, it.groupValues[1]) }
        SELECTOR.matchEntire(t)?.let { m ->
            val kind = if (m.groupValues[1] == "Tag") SelectorRef.Kind.TAG else SelectorRef.Kind.EVENT
            // With no `@Owner` the owner is null, and the events are not tied to one owner.
            return SelectorRule(c, SelectorRef(kind, m.groupValues[2]), m.groupValues[3].ifEmpty { null })
        }
        // Busy(…) is a SelectorRule with no reference and only an owner.
        BUSY.matchEntire(t)?.let { return SelectorRule(c, null, it.groupValues[1]) }
        EASTER.matchEntire(t)?.let { return parseEaster(c, it.groupValues[1]) }
        if (SubDailyRule.matches(t)) return SubDailyRule(c, TimeExpression.parse(t))
        TimeOfDayRule.parse(c, t)?.let { return it }
        // `&&` binds tighter than `||`, so this matches either bracketed text or exactly
        // "WORKDAY". The result is a day rule that defers both matching and wording to the
        // DaySelector.
        if (t.startsWith("(") && t.endsWith(")") || t == "WORKDAY") {
            val selector = DaySelector.read(c, t)
            return object : com.example.cal.rules.DayRule(c) {
                override fun matches(date: LocalDate) = selector.matches(date)
                override fun ruleToNL() = "every ${selector.words()}"
            }
        }
        // Span tokens are tried before categories, so a season or named-span token never becomes a
        // category.
        parseSpan(c, t)?.let { return it }
        CategoryRule.REGEX.matchEntire(t)?.let { m ->
            fail(m.groupValues[1] in RESERVED || !m.groupValues[1][0].isUpperCase()) { "'$t' is not a category" }
            return CategoryRule(c, m.groupValues[1], m.groupValues[2])
        }
        return null
    }

    private fun parseSpan(c: RuleContext, t: String): SpanRule? {
        val m = SPAN.matchEntire(t) ?: return null
        val form = m.groupValues[2].ifEmpty { null }
        // Season is checked first, so a token that both Season and NamedSpan read becomes a
        // season.
        Season.fromToken(m.groupValues[1])?.let { return SpanRule(c, it, null, form) }
        NamedSpan.fromToken(m.groupValues[1])?.let { return SpanRule(c, null, it, form) }
        // Null lets parseAtom go on to the category form. parseOf instead turns null into an
        // error.
        return null
    }

    private fun parseEaster(c: RuleContext, args: String): Rule {
        // Plain "Easter" gives an empty args string, so parts is empty, the offset is 0 and the
        // date is Western.
        val parts = args.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val orthodox = "ORTHODOX" in parts
        // WESTERN is accepted and dropped. If both ORTHODOX and WESTERN appear, ORTHODOX wins.
        val rest = parts.filter { it != "ORTHODOX" && it != "WESTERN" }
        fail(rest.size > 1) { "Too many Easter days in '$args'" }
        // An EasterDay name is tried before a number. For example, "Easter(ORTHODOX, +39)" gives
        // orthodox with offset 39, and "Easter(-2)" gives offset -2.
        val offset = rest.firstOrNull()?.let { day ->
            EasterDay.entries.firstOrNull { it.name == day }?.offset
                ?: day.removePrefix("+").toIntOrNull()
                ?: throw InvalidRuleException("No Easter day $day")
        } ?: 0
        return EasterRule(c, offset, orthodox)
    }

    private fun parseMoon(c: RuleContext, args: String): Rule {
        // Arguments are uppercased, so phase names and the half match regardless of case. parts
        // always has at least one element, because splitting "" gives [""].
        val parts = args.split(',').map { it.trim().uppercase() }
        val what = parts[0]
        val half = parts.getOrNull(1)
        fail(parts.size > 2) { "Too many moon arguments in '$args'" }
        if (what in MoonRule.PHASES) {
            fail(half != null) { "A phase takes no half" }
            // A named phase becomes a MoonRule with the full 0..100 range and no half.
            return MoonRule(c, what, 0, 100, null)
        }
        val range = what.split("..")
        val low = range[0].toIntOrNull() ?: throw InvalidRuleException("No moon phase '$what'")
        // For example, "20..40" gives low 20 and high 40, and "50" gives 50..50. An empty argument
        // fails on low as "No moon phase ''".
        val high = range.getOrNull(1)?.let { it.toIntOrNull() ?: throw InvalidRuleException("No moon range '$what'") } ?: low
        return MoonRule(c, null, low, high, half)
    }

    private fun parseOf(c: RuleContext, t: String): Rule {
        // split must give exactly two sides, so "a__OF__b__OF__c" is rejected. For example,
        // "2__Mon__OF__MONTH" splits into "2__Mon" and "MONTH".
        val (left, right) = t.split("__OF__").also { fail(it.size != 2) { "One __OF__ at most in '$t'" } }
        val ordinalMatch = OF_ORDINAL.matchEntire(left)
        val ordinal = ordinalMatch?.groupValues?.get(1)?.toInt()
        // Without an ordinal prefix the whole left side is the day selector and the ordinal stays
        // null.
        val days = DaySelector.read(c, ordinalMatch?.groupValues?.get(2) ?: left)
        val period: Period = when {
            right == "MONTH" -> Period.OfMonth()
            right == "YEAR" -> Period.OfYear()
            // Week numbers are checked against 1..53. For example, "WEEK54" fails while "WEEK53"
            // is accepted.
            WEEK_NO.matches(right) -> Period.IsoWeek(WEEK_NO.matchEntire(right)!!.groupValues[1].toInt().also { fail(it !in 1..53) { "No ISO week $it" } })
            // A named month takes its interval from the suffix and is phased from the context's
            // start year.
            MONTH.matches(right) -> MONTH.matchEntire(right)!!.let { Period.NamedMonth(Words.monthOf(it.groupValues[1])!!, interval(it.groupValues[2]), c.startDate.year) }
            else -> Period.Span(parseSpan(c, right) ?: throw InvalidRuleException("No period '$right'"))
        }
        return OfRule(c, ordinal, days, period)
    }

    private fun parseAdjusted(c: RuleContext, t: String): Rule {
        val m = ADJUSTED.matchEntire(t) ?: throw InvalidRuleException("Unrecognised adjusted day '$t'")
        // The selector token goes to DaySelector unchanged; for example, "!WORKDAY" is passed with
        // its `!`.
        val days = DaySelector(c, listOf(m.groupValues[1]))
        val anchor = m.groupValues[3]
        return if (SingleDateRule.matches(anchor)) {
            val date = LocalDate.parse(anchor)
            // An ISO anchor exists only in its own year; every other year yields no anchor.
            AdjustedRule(c, days, m.groupValues[2], { y -> if (y == date.year) listOf(date) else emptyList() }, Words.date(date))
        } else {
            val day = anchor.takeWhile { it.isDigit() }.toInt()
            val month = Words.monthOf(anchor.dropWhile { it.isDigit() })!!
            // Days 1 to 29 always pass; larger days are checked against the month's length for
            // 2001, a non-leap year. "31Apr" and "30Feb" fail. "29Feb" passes, but in non-leap
            // years the LocalDate constructor throws and runCatching gives no anchor for that
            // year. "0Jan" fails on day < 1.
            fail(day < 1 || day !in 1..29 && day > com.example.cal.rules.lengthOf(2001, month)) { "No day $day" }
            AdjustedRule(c, days, m.groupValues[2], { y -> runCatching { listOf(LocalDate(y, month, day)) }.getOrDefault(emptyList()) }, "$day ${Words.monthName(month)}")
        }
    }

    /**
     * DayOfWeek.entries runs Monday to Sunday, so take(5) is Monday to Friday and drop(5) is
     * Saturday and Sunday.
     */
    private fun weekdays(token: String): Pair<Set<DayOfWeek>, String> = when (token) {
        "WD" -> DayOfWeek.entries.take(5).toSet() to "weekday"
        "WE" -> DayOfWeek.entries.drop(5).toSet() to "weekend day"
        else -> setOf(Words.dayOf(token)!!) to Words.dayName(Words.dayOf(token)!!)
    }

    private fun interval(text: String): Int {
        // An empty suffix means 1. The callers' regexes admit only digits, so toIntOrNull fails
        // only when the number overflows Int.
        val n = text.ifEmpty { "1" }.toIntOrNull() ?: throw InvalidRuleException("Bad interval '$text'")
        // Zero is rejected; for example, "Weekly0" fails.
        fail(n < 1) { "An interval of $n" }
        return n
    }

    private inline fun fail(condition: Boolean, message: () -> String) {
        // The message lambda is only run when the condition holds.
        if (condition) throw InvalidRuleException(message())
    }

    /** Runs [build], turning a rule's own argument checks into [InvalidRuleException]. */
    private inline fun <T> wrap(build: () -> T): T = try {
        // InvalidRuleException extends IllegalArgumentException, so it is caught first and
        // rethrown as is. Other exception types pass through unconverted.
        build()
    } catch (e: InvalidRuleException) {
        throw e
    } catch (e: IllegalArgumentException) {
        throw InvalidRuleException(e.message ?: "Invalid rule")
    }
}

