package com.example.cal.rules

import com.example.cal.RuleOutput
import com.example.cal.SelectorRef
import com.example.cal.rules.utils.easter.EasterDay
import com.example.cal.rules.utils.season.NamedSpan
import com.example.cal.rules.utils.season.Season
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * The dates of a [category] (`BankHolidays`), or of one [member] of it (`Holiday(NewYear)`),
 * from the [RuleContext.categoryDateProvider].
 */
class CategoryRule(context: RuleContext, val category: String, val member: String) : Rule(context) {
    private val dates: Set<LocalDate> by lazy {
        val provider = context.categoryDateProvider
        (if (member.isEmpty()) provider.getDatesForCategory(category) else provider.getDatesForMember(category, member)).toSet()
    }

    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> =
        dates.filter { it in from..to }.sorted().map { RuleOutput(it) }

    fun matches(date: LocalDate): Boolean = date in dates

    override fun ruleToNL(): String {
        val name = readable(category)
        return if (member.isEmpty()) "on $name" else "${readable(member)} from $name"
    }

    companion object {
        /** A category clause: (1) its name, (2) its member, empty when there is none. */
        val REGEX: Regex = Regex("^([A-Za-z][A-Za-z0-9]*)(?:\\(([^()]*)\\))?$")

        /** `BankHolidays` → `bank holidays`. */
        internal fun readable(name: String): String =
            name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ").lowercase()
    }
}

/**
 * The days of other events: `Tag(Name)` / `Event(Name)` (of [owner] when given), or every
 * busy day of [owner] (`Busy(Owner)`, [ref] null), from the context's provider.
 */
class SelectorRule(context: RuleContext, val ref: SelectorRef?, val owner: String?) : Rule(context) {
    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> {
        val provider = context.categoryDateProvider
        val dates = if (ref == null) provider.busyDates(owner!!, from, to) else provider.selectorDates(ref, owner, from, to)
        return dates.filter { it in from..to }.distinct().sorted().map { RuleOutput(it) }
    }

    override fun ruleToNL(): String = when {
        ref == null -> "when ${CategoryRule.readable(owner!!).replaceFirstChar { it.uppercase() }} is busy"
        ref.kind == SelectorRef.Kind.TAG -> "on days tagged ${ref.name}" + (owner?.let { " by $it" } ?: "")
        else -> "on days with ${ref.name}" + (owner?.let { " ($it)" } ?: "")
    }
}

/** A day [offset] days from Easter Sunday, Western or [orthodox]: `Easter`, `Easter(ASH_WEDNESDAY, ORTHODOX)`. */
class EasterRule(context: RuleContext, val offset: Int, val orthodox: Boolean) : YearlyDatesRule(context) {
    override fun datesFor(year: Int): Collection<LocalDate> =
        listOf(EasterDay.easterSunday(year, orthodox).plus(offset, DateTimeUnit.DAY))

    override fun ruleToNL(): String {
        val day = EasterDay.entries.firstOrNull { it.offset == offset }?.readable
            ?: "${kotlin.math.abs(offset)} days ${if (offset < 0) "before" else "after"} Easter"
        return "on ${if (orthodox) "Orthodox " else ""}$day"
    }
}

/** Every day of a season or named span (`LENT`, `PASSOVER(ISRAEL)`); also the periods of `…__OF__LENT`. */
class SpanRule(context: RuleContext, val season: Season?, val span: NamedSpan?, val form: String?) : YearlyDatesRule(context) {
    init {
        require(season != null || span != null)
        require(span == null || form in span.forms.keys) { "${span?.token} has no form $form" }
        require(season == null || form == null || form == "ORTHODOX" || form == "WESTERN") { "${season?.token} has no form $form" }
    }

    /** The spans that start in [year]. */
    fun spansIn(year: Int): List<Pair<LocalDate, LocalDate>> =
        if (season != null) listOf(season.spanIn(year, form == "ORTHODOX")) else listOfNotNull(span!!.spanIn(year, form))

    override fun datesFor(year: Int): Collection<LocalDate> =
        spansIn(year).flatMap { (a, b) -> daysBetween(a, b).toList() }

    /** The span holding [date], or null. */
    fun spanOf(date: LocalDate): Pair<LocalDate, LocalDate>? =
        (date.year - 1..date.year).flatMap { spansIn(it) }.firstOrNull { date in it.first..it.second }

    override fun ruleToNL(): String {
        val name = season?.readable ?: span!!.readable
        return "during " + when (form) {
            null, "WESTERN" -> name
            "ORTHODOX" -> "Orthodox $name"
            "ISRAEL" -> "$name in Israel"
            else -> "$name (${form.lowercase()})"
        }
    }
}
