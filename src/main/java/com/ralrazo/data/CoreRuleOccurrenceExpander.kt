package com.ralrazo.data

import com.ralrazo.data.location.Whereabouts
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.RuleOutput
import com.example.cal.SelectorRef
import com.example.cal.event.EventEngine
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateRange
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/**
 * Turns a series into its occurrences through the rule engine: the rule is read from the
 * series' first day, its clock times and bounds applied, and the selectors `Tag(…)` and
 * `Event(…)` resolved against your own series.
 *
 * Occurrences carry a clock time only where the rule gives one (within-day repeats, date-time
 * literals, sun times); otherwise the series' own time applies.
 */
object CoreRuleOccurrenceExpander {

    private var home: () -> GeoPoint? = { null }

    /**
     * The app's category dates (bank holidays, feeds). When it is also a [SelectorSeriesSource],
     * rules' selectors are resolved against its series.
     */
    var categoryDates: CategoryDateProvider = CategoryDateProvider.Empty

    /** The series being expanded on this thread, so a rule that reaches itself stops there. */
    private val expanding = ThreadLocal.withInitial { HashSet<String>() }

    /** The provider rules are evaluated with: [categoryDates] with your own series behind the selectors. */
    val categoryDateProvider: CategoryDateProvider = object : CategoryDateProvider {
        override fun getDatesForCategory(category: String): List<LocalDate> =
            categoryDates.getDatesForCategory(category)

        override fun getDatesForMember(category: String, member: String): List<LocalDate> =
            categoryDates.getDatesForMember(category, member)

        override fun selectorDates(ref: SelectorRef, owner: String?, from: LocalDate, to: LocalDate): List<LocalDate> {
            val source = categoryDates as? SelectorSeriesSource
            return if (owner == null && source != null) datesFor(ref, source, from, to)
            else categoryDates.selectorDates(ref, owner, from, to)
        }

        override fun busyDates(owner: String, from: LocalDate, to: LocalDate): List<LocalDate> =
            categoryDates.busyDates(owner, from, to)
    }

    /** Where home is, for rules that follow the sun. */
    fun setHomePlace(place: () -> GeoPoint?) {
        home = place
    }

    /** The provider [series]' rule is evaluated with. */
    @Suppress("UNUSED_PARAMETER")
    fun providerFor(series: EventSeries): CategoryDateProvider = categoryDateProvider

    /** Where [series]' sun times are worked out: its own place when it has one, else home. */
    fun placeOf(series: EventSeries): GeoPoint? =
        series.location?.geo?.let { GeoPoint(it.latitude, it.longitude) } ?: home()

    /**
     * Where you are now when the app follows you and [series] has no place of its own; sun times
     * then follow you.
     */
    fun awayFor(series: EventSeries): GeoPoint? =
        if (series.location?.geo != null) null else Whereabouts.live?.place

    /**
     * The occurrences of [series] from [from] to [to] inclusive, in order. A series with no rule
     * happens once, on its start date. The series' end date and occurrence limit apply; a rule
     * the engine can't read gives none, and is reported to [RecurrenceDiagnostics].
     */
    fun expandOccurrences(
        series: EventSeries,
        from: LocalDate,
        to: LocalDate,
        timeZone: TimeZone = TimeZone.currentSystemDefault(),
    ): List<RuleOutput> {
        val last = series.endDate?.let { minOf(it, to) } ?: to
        if (last < from || last < series.startDate) return emptyList()
        if (series.dslRule.isBlank()) {
            return if (series.startDate in from..last && series.occurrenceLimit != 0) listOf(RuleOutput(series.startDate))
            else emptyList()
        }
        val inProgress = expanding.get()
        if (!inProgress.add(series.id)) return emptyList()
        return try {
            val engine = EventEngine(
                "",
                splitTopLevel(series.dslRule),
                series.startDate,
                startTime = series.time,
                place = awayFor(series) ?: placeOf(series),
                timeZone = timeZone,
                categoryDateProvider = providerFor(series),
            )
            val limit = series.occurrenceLimit
            if (limit == null) {
                engine.outputsBetween(from, last)
            } else {
                // The limit counts from the first occurrence, so the count starts at the series' start.
                engine.outputsBetween(series.startDate, last).take(limit).filter { it.date >= from }
            }
        } catch (e: Exception) {
            RecurrenceDiagnostics.warn("Could not work out '${series.title}' (${series.id}) from rule '${series.dslRule}': ${e.message}")
            emptyList()
        } finally {
            inProgress.remove(series.id)
        }
    }

    /** The days from [from] to [to] on which [series] has an occurrence, in order. */
    fun expand(series: EventSeries, from: LocalDate, to: LocalDate): List<LocalDate> =
        expandOccurrences(series, from, to).map { it.date }.distinct()

    /** The days from [from] to [to] on which your own series that [ref] names have an occurrence. */
    fun datesFor(ref: SelectorRef, source: SelectorSeriesSource, from: LocalDate, to: LocalDate): List<LocalDate> =
        namedBy(ref, source).flatMap { expand(it, from, to) }.distinct().sorted()

    /**
     * The spans, start day to last day, of the occurrences of your own series that [ref] names,
     * for those starting from [from] to [to].
     */
    fun spansFor(ref: SelectorRef, source: SelectorSeriesSource, from: LocalDate, to: LocalDate): List<LocalDateRange> =
        namedBy(ref, source).flatMap { series ->
            val length = series.spanEndDate?.let { series.startDate.daysUntil(it) }?.coerceAtLeast(0) ?: 0
            expand(series, from, to).map { day -> day..day.plus(length, DateTimeUnit.DAY) }
        }.distinct().sortedBy { it.start }

    private fun namedBy(ref: SelectorRef, source: SelectorSeriesSource): List<EventSeries> =
        RuleLoopFinder.namedBy(ref, source.allSeries()).filter { it.ownerId == null }
}
