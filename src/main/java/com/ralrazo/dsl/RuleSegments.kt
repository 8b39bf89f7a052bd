package com.ralrazo.dsl

import com.example.cal.RuleOutput
import com.example.cal.event.EventEngine
import com.example.cal.rules.GroupedRule
import com.example.cal.rules.SingleDateRule
import com.example.cal.rules.SubDailyRule
import com.example.cal.rules.utils.BoundInstants
import com.example.cal.rules.utils.Bounds
import com.example.cal.rules.utils.EndsOn
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.StartsOn
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/** A clause that subtracts occurrences: coded as a leading `!`, or `LIMIT(…)`. */
internal fun subtracts(clause: String): Boolean = clause.startsWith("!") || isLimit(clause)

/** Whether [clause], ignoring a leading `!`, is a `LIMIT(…)` clause. */
internal fun isLimit(clause: String): Boolean = clause.removePrefix("!").startsWith("LIMIT(")

/**
 * Edit plumbing for a rule split into its segments.
 *
 * A segment is one top-level clause of the rule's pattern. Adding is
 * positional: a new selection lands in front of the first subtracting clause,
 * and new exclusions go last. Every edit rewrites only the pattern and joins
 * the rule's manual dates back on unchanged.
 */
object RuleSegments {
    /** The group body of a day-granularity bound. */
    private const val EVERY_DAY = "Day"

    /** Joins an exclusion to the group that bounds it. */
    private const val AND = "__&__"

    /**
     * Clauses come from the pattern only, with the manual dates split off, and each segment's
     * index is its position among them.
     */
    fun of(rule: String): List<RuleSegment> =
        splitTopLevel(ManualDates.split(rule).pattern)
            .mapIndexed { index, clause -> segmentOf(index, clause) }

    /** Where [segment] stands on [day]. */
    fun statusOn(
        segment: RuleSegment,
        day: LocalDate,
        seriesStart: LocalDate,
    ): SegmentStatus =
        when {
            // A segment with no start bound is never StartsLater.
            segment.bounds.start?.let { day < it } == true -> SegmentStatus.StartsLater
            // With neither an end nor a count, lastDay is null and the segment stays InEffect on
            // every later day.
            lastDay(segment, seriesStart)?.let { day > it } == true -> SegmentStatus.Ended
            else -> SegmentStatus.InEffect
        }

    /**
     * The segment's last day – the earlier of its end and the day its count
     * runs out on – or null while it never stops on its own.
     */
    fun lastDay(segment: RuleSegment, seriesStart: LocalDate): LocalDate? {
        // The count is counted from the segment's own start, or from the series start when it has
        // none. A null here, when the engine fails or no such occurrence turns up, leaves only the
        // end bound.
        val end =
            segment.bounds.count?.let { count ->
                nthDay(
                    segment.body,
                    segment.bounds.start ?: seriesStart,
                    count,
                )
            }
        // This is null only when there is no end and the count gives no day.
        return listOfNotNull(segment.bounds.end, end).minOrNull()
    }

    /**
     * Ends the segment at [from]. A sub-daily inclusion is cut at [from]'s
     * instant; anything else is stopped on the day.
     */
    fun stop(
        rule: String,
        index: Int,
        from: RuleOutput,
    ): String {
        // Without a time, stop on the day.
        if (from.time == null) return stop(rule, index, from.date)
        // An index out of range leaves the rule unchanged.
        val segment = of(rule).getOrNull(index) ?: return rule

        // Exclusions and clauses without sub-daily occurrences are stopped on
        // the day.
        if (segment.isExclusion || !SubDailyRule.appearsIn(segment.body)) {
            return stop(rule, index, from.date)
        }

        // A segment that begins at or after the cut is dropped.
        val fence = BoundInstants.endOf(from)
        val begins =
            segment.bounds.start?.let {
                BoundInstants.startOf(RuleOutput(it, segment.bounds.startTime))
            }
        // When the cut falls at or before the segment's first instant, none of it survives, so the
        // whole clause goes.
        if (begins != null && fence <= begins) return remove(rule, index)

        // A segment that already ends by the cut is left as it is.
        val end =
            segment.bounds.end?.let {
                BoundInstants.endOf(RuleOutput(it, segment.bounds.endTime))
            }
        // An existing end at or before the cut is never moved later.
        if (end != null && end <= fence) return rule

        // The end takes both the date and the time of the cut, and the start, start time and count
        // are kept.
        return replace(
            rule,
            index,
            write(
                segment.body,
                isExclusion = false,
                bounds =
                    segment.bounds.copy(
                        end = from.date,
                        endTime = from.time,
                    ),
            ),
        )
    }

    /** Ends the segment on the day before [from]. */
    fun stop(
        rule: String,
        index: Int,
        from: LocalDate,
    ): String {
        val segment = of(rule).getOrNull(index) ?: return rule
        // Stopping from the 10th gives an end on the 9th.
        val end = from.minus(1, DateTimeUnit.DAY)

        // Nothing of the segment is left before [from].
        if (segment.bounds.start?.let { end < it } == true) return remove(rule, index)

        // A segment that already ends by then is left as it is.
        if (segment.bounds.end?.let { it <= end } == true) return rule

        // The count is kept and any end time is cleared, so the day bound governs.
        return replace(
            rule,
            index,
            write(
                segment.body,
                segment.isExclusion,
                segment.bounds.copy(end = end, endTime = null),
            ),
        )
    }

    /**
     * Reopens a stopped segment from [from]. Right after its last day the
     * segment is simply unbounded; later, a copy starting on [from] is
     * inserted after it.
     */
    fun resume(
        rule: String,
        index: Int,
        from: LocalDate,
        seriesStart: LocalDate,
    ): String {
        val segment = of(rule).getOrNull(index) ?: return rule
        // A segment with no last day is already open-ended, so there is nothing to resume.
        val ended = lastDay(segment, seriesStart) ?: return rule

        // Resuming on or before the day after the last day leaves no gap. For a last day on the
        // 9th, resuming on the 10th just lifts the bounds.
        if (from <= ended.plus(1, DateTimeUnit.DAY)) {
            // No gap: drop the end, the count and the end time.
            return replace(
                rule,
                index,
                write(
                    segment.body,
                    segment.isExclusion,
                    segment.bounds.copy(
                        end = null,
                        count = null,
                        endTime = null,
                    ),
                ),
            )
        }

        // The copy carries only a start, so the original's count, end and start time do not carry
        // over.
        val reopened =
            write(
                segment.body,
                segment.isExclusion,
                // The copy starts on the resume day.
                Bounds(start = from),
            )
        // The copy goes right after the original, which keeps its end, so both periods stay in the
        // rule.
        return withPattern(rule) { it.toMutableList().apply { add(index + 1, reopened) } }
    }

    /**
     * Reduces each counted segment to the occurrences still left from [from]
     * on, and drops the ones that have none left.
     */
    fun remainingFrom(
        rule: String,
        from: LocalDate,
        seriesStart: LocalDate,
    ): String {
        // Each step rewrites `result`, but the indexes come from the original rule.
        var result = rule
        // Last segment first, so a removal doesn't shift the indexes still to come.
        for (segment in of(rule).reversed()) {
            // Uncounted segments are left untouched.
            val count = segment.bounds.count ?: continue
            val start = segment.bounds.start ?: seriesStart
            // These are the counted occurrences that fall before [from]. For a count of 5 with 2
            // days before [from], 3 are left. An occurrence the engine can't find is treated as
            // still to come.
            val used =
                (1..count).count {
                    nthDay(segment.body, start, it)?.let { d -> d < from } == true
                }
            val left = count - used
            result =
                if (left <= 0) {
                    remove(result, segment.index)
                } else {
                    replace(
                        result,
                        segment.index,
                        write(
                            segment.body,
                            segment.isExclusion,
                            segment.bounds.copy(count = left),
                        ),
                    )
                }
        }
        return result
    }

    /** Drops the segment at [index], leaving its siblings alone. */
    fun remove(
        rule: String,
        index: Int,
    ): String = withPattern(rule) { it.filterIndexed { i, _ -> i != index } }

    /**
     * Starts [added] on [from], bounded by [end] and [count].
     *
     * Exclusions are bounded by the same dates, without the count.
     */
    fun add(
        rule: String,
        added: String,
        from: LocalDate,
        seriesStart: LocalDate,
        end: LocalDate? = null,
        count: Int? = null,
    ): String {
        // Only the pattern of [added] is used, so its manual dates are dropped.
        val addedSplit = ManualDates.split(added)
        val clauses = splitTopLevel(addedSplit.pattern)
        if (clauses.isEmpty()) return rule

        // Starting on or before the series' first day needs no start bound.
        val start = if (from > seriesStart) from else null
        // A clause is an exclusion here only when it starts with "!".
        val (excluded, included) = clauses.partition { it.startsWith("!") }

        // All inclusions become one clause under a single set of bounds, or none when there are no
        // inclusions.
        val newIncluded =
            included
                .takeIf { it.isNotEmpty() }
                ?.let {
                    write(
                        it.joinToString(", "),
                        isExclusion = false,
                        bounds = Bounds(start = start, end = end, count = count),
                    )
                }

        // Each exclusion becomes its own clause, and the count does not apply to it.
        val newExcluded =
            excluded.map {
                write(
                    it,
                    isExclusion = true,
                    bounds = Bounds(start = start, end = end),
                )
            }

        // New selections go in front of the first subtracting clause; new
        // exclusions go last.
        return withPattern(rule) { existing ->
            val boundary = existing.indexOfFirst(::subtracts).let { if (it < 0) existing.size else it }
            // When no clause subtracts, the boundary is the end of the list and inclusions are
            // appended.
            existing.take(boundary) +
                listOfNotNull(newIncluded) +
                existing.drop(boundary) +
                newExcluded
        }
    }

    /**
     * Swaps what the series does from [from] on, and leaves everything before
     * untouched: every segment is stopped at [from] and [changed] is added
     * from there.
     */
    fun changeFrom(
        rule: String,
        changed: String,
        from: LocalDate,
        seriesStart: LocalDate,
    ): String = changeFrom(rule, changed, RuleOutput(from), seriesStart)

    /** The timed overload: stops at [from] and re-adds from it. */
    fun changeFrom(
        rule: String,
        changed: String,
        from: RuleOutput,
        seriesStart: LocalDate,
    ): String {
        // The rule's manual dates are dropped here. Only those of [changed] end up in the result.
        var stopped = ManualDates.split(rule).pattern
        // Stop every segment, last first.
        for (i in of(rule).indices.reversed()) {
            // Going last first keeps the indexes still to come valid when a stop removes a
            // segment.
            stopped = stop(stopped, i, from)
        }
        val changedSplit = ManualDates.split(changed)

        // A sub-daily replacement of a timed start starts from the instant,
        // anything else from the date.
        val updated =
            if (from.time != null && SubDailyRule.appearsIn(changedSplit.pattern)) {
                addTimed(stopped, changedSplit.pattern, from)
            } else {
                add(stopped, changedSplit.pattern, from.date, seriesStart)
            }

        // The result keeps the manual dates of [changed].
        return ManualDates.join(
            ManualDates.split(updated).pattern,
            changedSplit.manual,
        )
    }

    /**
     * Timed `add`: the selection starts at [from]'s date and time, exclusions
     * on its date.
     */
    private fun addTimed(
        rule: String,
        added: String,
        from: RuleOutput,
    ): String {
        val clauses = splitTopLevel(added)
        val (excluded, included) = clauses.partition { it.startsWith("!") }
        // Without inclusions nothing is added, and the exclusions are dropped as well.
        if (included.isEmpty()) return rule

        // The start time is kept here, and the clause is not braced the way `write` braces it.
        val newIncluded =
            GroupBounds.bounded(
                included.joinToString(", "),
                Bounds(start = from.date, startTime = from.time),
            )
        val newExcluded = excluded.map { write(it, isExclusion = true, bounds = Bounds(start = from.date)) }

        return withPattern(rule) { existing ->
            val boundary = existing.indexOfFirst(::subtracts).let { if (it < 0) existing.size else it }
            existing.take(boundary) + newIncluded + existing.drop(boundary) + newExcluded
        }
    }

    /**
     * True when the rule has an occurrence from [seriesStart] up to the day
     * before [day], and also when the rule can't be evaluated.
     */
    fun hasDaysBefore(
        rule: String,
        seriesStart: LocalDate,
        day: LocalDate,
    ): Boolean {
        // No days come before the first day, so the engine is not run.
        if (day <= seriesStart) return false
        // Any failure to build or evaluate counts as having earlier days.
        return runCatching {
            EventEngine("", splitTopLevel(rule), seriesStart)
                .occurrencesBetween(seriesStart, day.minus(1, DateTimeUnit.DAY))
                .isNotEmpty()
        }.getOrDefault(true)
    }

    // region classification

    private fun segmentOf(
        index: Int,
        clause: String,
    ): RuleSegment {
        // This is checked before the group test, because a bounded exception ends in a group.
        val exception = boundedException(clause)
        if (exception != null) {
            val (body, bounds) = exception
            return RuleSegment(index, clause, body, isExclusion = true, bounds = bounds)
        }

        if (GroupedRule.matches(clause)) {
            // A group carries its own bounds.
            return RuleSegment(
                index = index,
                clause = clause,
                body = GroupBounds.unbounded(clause),
                isExclusion = false,
                bounds = GroupBounds.of(clause),
            )
        }

        val day =
            if (SingleDateRule.matches(clause)) {
                // A date that won't parse leaves the clause unbounded.
                runCatching { LocalDate.parse(clause) }.getOrNull()
            } else {
                null
            }

        return RuleSegment(
            index = index,
            clause = clause,
            body = clause,
            isExclusion = subtracts(clause),
            // A single date is bounded to itself.
            bounds = day?.let { Bounds(it, it) } ?: Bounds.NONE,
        )
    }

    /**
     * Returns `(body, bounds)` when this is a bounded exception written in the
     * `!PATTERN__&__{bounds}` shape, or null otherwise.
     *
     * Only an exception bounded by a day-granularity group counts.
     */
    private fun boundedException(clause: String): Pair<String, Bounds>? {
        if (!clause.startsWith("!")) return null
        if (!clause.contains(AND)) return null

        // The body may itself contain AND, so only the last part is taken as the group.
        val split = clause.split(AND)
        val group = split.last()
        if (!GroupedRule.matches(group)) return null

        // Only a plain `Day` group bounds a day-granularity exception.
        if (GroupBounds.unbounded(group) != "Day") return null

        val bounds = GroupBounds.of(group)
        // A Day group with no bounds doesn't make a bounded exception.
        if (bounds.isEmpty) return null

        // The body keeps its leading "!" and any inner AND.
        return split.dropLast(1).joinToString(AND) to bounds
    }

    // endregion

    // region writing

    private fun write(
        body: String,
        isExclusion: Boolean,
        bounds: Bounds,
    ): String {
        // An unbounded inclusion is braced when it holds subtracting clauses, so they don't
        // subtract from the rest of the rule.
        if (!isExclusion && bounds.isEmpty) {
            // A body with subtracting clauses is braced so they stay within it.
            val scoped =
                !GroupedRule.matches(body) && splitTopLevel(body).any(::subtracts)
            return if (scoped) "{$body}" else body
        }

        if (!isExclusion) return GroupBounds.bounded(body, bounds)

        // An exclusion keeps only its date bounds.
        val dates = Bounds(bounds.start, bounds.end)
        // An exclusion without dates is written bare, and any count or times are dropped.
        if (dates.isEmpty) return body
        val parts =
            buildList {
                add(EVERY_DAY)
                dates.start?.let { add(StartsOn.clause(it)) }
                dates.end?.let { add(EndsOn.clause(it)) }
            }
        // This writes body__&__{Day, start, end}, the shape that `boundedException` reads back.
        return "$body$AND{${parts.joinToString(", ")}}"
    }

    private fun replace(
        rule: String,
        index: Int,
        clause: String,
    ): String = withPattern(rule) { clauses -> clauses.mapIndexed { i, c -> if (i == index) clause else c } }

    /** Rewrites only the pattern, carrying the manual dates through untouched. */
    private fun withPattern(
        rule: String,
        change: (List<String>) -> List<String>,
    ): String {
        val split = ManualDates.split(rule)
        // Blank clauses are dropped, so a clause replaced by "" disappears.
        val pattern =
            change(splitTopLevel(split.pattern))
                .filter { it.isNotBlank() }
                .joinToString(", ")
        return ManualDates.join(pattern, split.manual)
    }

    private fun nthDay(
        pattern: String,
        start: LocalDate,
        n: Int,
    ): LocalDate? =
        runCatching {
            // The search stops ten years after [start]. It gives null when there is no nth
            // occurrence by then or the engine throws.
            EventEngine("", splitTopLevel(pattern), start)
                .nthOccurrence(n, start.plus(10, DateTimeUnit.YEAR))
        }.getOrNull()

    // endregion
}
