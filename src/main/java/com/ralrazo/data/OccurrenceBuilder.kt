package com.ralrazo.data

import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.anchoredPosition
import com.ralrazo.models.canAnchorToCompletion
import com.ralrazo.models.intersects
import com.ralrazo.models.isCompletable
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.neverOccurs
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.models.spanLengthDays
import com.ralrazo.models.standsInFor
import com.ralrazo.models.time
import com.ralrazo.models.startOn
import com.ralrazo.models.time
import com.ralrazo.models.withTime
import com.example.cal.RuleOutput
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Builds event instances for a date span, grouped by occurrence date.
 */
object OccurrenceBuilder {
    /**
     * Used to turn a duration in minutes into whole days.
     */
    private const val MINUTES_PER_DAY = 24 * 60

    fun build(
        events: List<EventSeries>,
        completions: List<OccurrenceCompletion>,
        startDate: LocalDate,
        endDate: LocalDate,
        timeZone: TimeZone = TimeZone.currentSystemDefault()
    ): Map<LocalDate, List<EventInstance>> {
        val expansionService = CoreRuleOccurrenceExpander
        // Inner events are excluded from the top level; they appear only inside their outer
        // event's instances.
        val allInnerIds = events.flatMap { it.innerEvents }.mapTo(HashSet()) { it.id }
        val eventsById = events.associateBy { it.id }
        // Drafts, and the variants of drafts, never reach the calendar.
        val draftVariantIds = events.filter { it.draft }.flatMap { it.variantEvents }
            .mapTo(HashSet()) { it.id }
        val topLevelEvents = events.filter {
            it.outerEvent == null &&
                it.id !in allInnerIds &&
                it.id !in draftVariantIds &&
                !it.draft &&
                !it.relation.neverOccurs
        }
        // Keys are kept in a set, so duplicate completions count once and membership checks stay
        // cheap.
        val completedKeys = completions.mapTo(HashSet()) { it.key }
        // The latest completion moment per event, used as the anchor for
        // completion-anchored scheduling.
        val completionAnchors = completions
            .filter { it.completedAtEpochMillis != null }
            .groupBy { it.eventId }
            .mapValues { (_, eventCompletions) ->
                Instant.fromEpochMilliseconds(
                    eventCompletions.maxOf { it.completedAtEpochMillis!! }
                ).toLocalDateTime(timeZone)
            }

        // Variant occurrences use the base's look-back, so a variant that replaces a base
        // occurrence starting before the window still suppresses it. Each variant's starts are
        // collected under its base's id.
        val suppressedStartsByBaseId = topLevelEvents
            .filter { it.variantEvents.isNotEmpty() }
            .associate { base ->
                base.id to base.variantEvents.flatMap { variant ->
                    expansionService.expandOccurrences(
                        variant,
                        lookBackFrom(base, startDate),
                        endDate
                    )
                }
            }

        // Only a rule that is exactly the start date counts as an explicit one-off.
        return topLevelEvents
            // Explicit non-recurring starts whose span can't reach this window
            // are skipped before expansion.
            .filterNot { event ->
                event.dslRule.trim().toString() == event.startDate.toString() &&
                    event.variantEvents.isEmpty() &&
                    event.innerEvents.isEmpty() &&
                    // Completion-anchored one-offs can move to any day, so they
                    // are never skipped.
                    !(event.kind.canAnchorToCompletion &&
                        event.recurrenceAnchor == RecurrenceAnchor.AfterCompletion) &&
                    run {
                        // A one-off starting after the window can't reach it.
                        if (event.startDate > endDate) true else {
                            // Whole days the one-off can reach. Duration minutes divide down to
                            // whole days, and the extra day covers the remainder that division
                            // drops. For example, a 2-day span with a 1500-minute duration gives
                            // start plus 2 + 1 + 1 = 4 days.
                            val lastOccurrencePlusDuration = event.startDate.plus(
                                spanLengthDays(event) +
                                    event.duration.toTotalMinutes() / MINUTES_PER_DAY +
                                    1,
                                DateTimeUnit.DAY
                            )
                            // The event is skipped only when that reach ends strictly before the
                            // window start. Reaching the start day itself keeps it.
                            lastOccurrencePlusDuration < startDate
                        }
                    }
            }
            .flatMap { event ->
                val anchor = completionAnchors[event.id]
                    ?.takeIf { event.kind.canAnchorToCompletion &&
                        event.recurrenceAnchor == RecurrenceAnchor.AfterCompletion }
                // Completion time of each completed occurrence, for anchored
                // events that don't repeat within a day.
                val finishTimeByStart: Map<OccurrenceKey, LocalTime> =
                    if (anchor != null && !event.repeatsWithinDay) completions
                        .filter { it.eventId == event.id && it.completedAtEpochMillis != null }
                        .associate { completion ->
                            completion.key to Instant.fromEpochMilliseconds(
                                completion.completedAtEpochMillis!!
                            ).toLocalDateTime(timeZone).time
                        }
                    else emptyMap()
                // The anchor is null when the event isn't completion-anchored or has no completion
                // with a timestamp. Such events expand normally, with look-back.
                val generatedOccurrences = if (anchor == null) {
                    expansionService.expandOccurrences(
                        event,
                        lookBackFrom(event, startDate),
                        endDate
                    )
                } else {
                    val fromAnchor = if (event.repeatsWithinDay) {
                        // Within-day repeats are projected from the completion
                        // moment itself.
                        anchoredTimesBetween(event, anchor, startDate, endDate, timeZone)
                    } else {
                        // The occurrence chain keeps its spacing but shifts to
                        // start at the completion date, with no look-back.
                        expansionService
                            .expandOccurrences(event.copy(startDate = anchor.date), startDate, endDate)
                    }
                    // Completed occurrences inside the window are kept even when
                    // they fall outside the projected chain.
                    val earlierOccurrences = completions
                        .filter { it.eventId == event.id && it.at.date in startDate..endDate }
                        .map { it.at }
                    (fromAnchor + earlierOccurrences).distinct().sorted()
                }
                val generatedStarts = if (event.variantEvents.isNotEmpty()) {
                    val suppressedStarts = suppressedStartsByBaseId[event.id] ?: emptyList()
                    // Base occurrences are dropped whenever any variant occurrence stands in for
                    // them.
                    generatedOccurrences.filterNot { generated ->
                        suppressedStarts.any { suppressed ->
                            suppressed.standsInFor(generated)
                        }
                    }
                } else {
                    generatedOccurrences
                }

                // A single-instance variant without inner events of its own
                // uses its parent's.
                val innerEvents = innersOf(event, eventsById)

                // Inner rules are expanded once, from the outer event's look-back to the window
                // end; each occurrence then picks up the dates that fall inside its own span.
                val innerProjectedDates: Map<String, Set<LocalDate>> = innerEvents
                    .filter { it.dslRule.isNotBlank() }
                    .associate { inner ->
                        inner.id to expansionService
                            .expand(inner, lookBackFrom(event, startDate), endDate)
                            .toSet()
                    }

                // The look-back can generate starts before the window, so instances are built
                // first and then kept only if they intersect the window. Completion counts only
                // for completable kinds, and finishTime is set only for occurrences that have a
                // recorded completion time.
                generatedStarts.map { point ->
                    EventInstance(
                        event = event,
                        occurrenceDate = point.date,
                        innerEvents = innerInstancesFor(
                            event, innerEvents, point, innerProjectedDates),
                        isCompleted = event.kind.isCompletable &&
                            OccurrenceKey(event.id, point) in completedKeys,
                        tick = point.time,
                        finishTime = finishTimeByStart[OccurrenceKey(event.id, point)]
                    )
                }.filter { it.intersects(startDate, endDate) }
            }
            .groupBy { it.occurrenceDate }
            .mapValues { (_, dayEvents) ->
                dayEvents.sortedWith(compareBy<EventInstance> { it.time }.thenBy { it.title })
            }
    }

    /** A series can begin before the browsed window when its span or duration reaches into it. */
    private fun lookBackFrom(series: EventSeries, startDate: LocalDate): LocalDate =
        startDate.minus(
            spanLengthDays(series) +
                series.duration.toTotalMinutes() / MINUTES_PER_DAY +
                1,
            DateTimeUnit.DAY
        )

    /** A single-instance variant without its own inner events uses its parent's. */
    private fun innersOf(
        event: EventSeries,
        eventsById: Map<String, EventSeries>
    ): Set<EventSeries> =
        if (event.innerEvents.isEmpty() &&
            event.relation == EventRelation.SingleInstanceVariant
        ) {
            // A missing parent id, or a parent not in the input list, yields no inner events.
            event.parentId?.let { eventsById[it]?.innerEvents }.orEmpty()
        } else {
            event.innerEvents
        }

    /**
     * Inner instances falling within this outer occurrence's span: anchored
     * inners by their position, others by their own projected dates, or on the
     * occurrence date when they have no rule.
     */
    private fun innerInstancesFor(
        outer: EventSeries,
        innerEvents: Set<EventSeries>,
        outerPoint: RuleOutput,
        innerProjectedDates: Map<String, Set<LocalDate>>
    ): Set<EventInstance> {
        val rangeStart = outerPoint.date
        // The span's first and last dates are both inclusive when matching inner dates.
        val rangeEnd = outer.spanEndDateFor(rangeStart)
        val outerParsedDates = outer.kind.isDateSpan
        val outerDate = rangeStart
        val outerStart = outer.startOn(outerPoint)
        val outerDurationMinutes = outer.duration.toTotalMinutes()

        // Identical inner instances collapse into one.
        return innerEvents.flatMap { inner ->
            val anchoredPoint = anchoredPosition(
                inner = inner,
                outerParsedDates = outerParsedDates,
                outerDate = outerDate,
                outerEndDate = rangeEnd,
                outerStart = outerStart,
                outerDuration = outerDurationMinutes
            )
            // An anchored inner is placed only by its anchored position. If that position falls
            // outside the outer span, the inner is dropped rather than falling back to its
            // projected dates.
            if (anchoredPoint != null) {
                return@flatMap if (anchoredPoint.date in rangeStart..rangeEnd) {
                    listOf(
                        EventInstance(
                            event = inner.withTime(anchoredPoint.time ?: inner.time),
                            occurrenceDate = anchoredPoint.date
                        )
                    )
                } else {
                    emptyList()
                }
            }

            // Only inners with a non-blank rule have an entry here. A ruled inner whose expansion
            // was empty gets an empty set and so yields no instances, unlike an inner with no
            // rule.
            val projectedDates = innerProjectedDates[inner.id]
                ?: return@flatMap listOf(
                    EventInstance(event = inner, occurrenceDate = rangeStart)
                )

            projectedDates
                .filter { it in rangeStart..rangeEnd }
                .map { EventInstance(event = inner, occurrenceDate = it) }
        }.toHashSet()
    }
}
