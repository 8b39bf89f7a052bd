package com.ralrazo.data

import com.ralrazo.dsl.RuleSegments
import com.ralrazo.helper.IdGenerator
import com.ralrazo.helper.Uuid
import com.ralrazo.models.DeltaField
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.Inheritable
import com.ralrazo.models.applyingDelta
import com.ralrazo.models.carriedTo
import com.ralrazo.models.datesBetween
import com.ralrazo.models.emptyAlertSet
import com.ralrazo.models.excludingOccurrence
import com.ralrazo.models.includingOccurrenceAgain
import com.ralrazo.models.isGroupBase
import com.ralrazo.models.isInherited
import com.ralrazo.models.isSingleInstanceVariant
import com.ralrazo.models.normalisedTags
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.models.standsInFor
import com.ralrazo.models.startOn
import com.ralrazo.models.time
import com.example.cal.RuleOutput
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.EventAlert
import kotlinx.datetime.LocalDateTime

/**
 * The editing rules that sit between the event screen and [EventWriter].
 */
class EventEditor(
    private val writer: EventWriter,
    private val idGenerator: IdGenerator = Uuid,
) {

    /** The customisation of one occurrence of a group, if any. */
    fun singleInstanceVariantFor(base: EventSeries, occurrence: RuleOutput): EventSeries? =
        writer.findSeries(base.id)?.variantEvents?.firstOrNull {
            // Matches on the rule text because a single-instance variant's rule is exactly the
            // occurrence string written when it is created.
            it.relation == EventRelation.SingleInstanceVariant &&
                it.dslRule == occurrence.toString()
        }

    fun singleInstanceVariantFor(base: EventSeries, occurrence: LocalDate): EventSeries? =
        singleInstanceVariantFor(base, RuleOutput(occurrence))

    fun applyToSingleOccurrence(base: EventSeries, occurrence: LocalDate, edited: EventSeries) {
        applyToSingleOccurrence(base, RuleOutput(occurrence), edited)
    }

    /**
     * Saves a change to a single occurrence.
     *
     * Non-destructive: it is stored as a delta against [base], so the base rule is left alone and every
     * other day keeps following it.
     */
    fun applyToSingleOccurrence(base: EventSeries, occurrence: RuleOutput, edited: EventSeries) {
        // Reusing an existing variant keeps one occurrence from getting two.
        val existing = singleInstanceVariantFor(base, occurrence)
        if (existing != null) {
            writer.updateSeries(
                existing.id,
                existing.applyingDelta(base, edited),
            )
            return
        }
        createSingleInstanceVariant(base, occurrence, edited)
    }

    /**
     * Saves a change to the whole series.
     *
     * [keepOwnFields] is passed on when the change is carried onto customised days.
     */
    fun applyToWholeSeries(
        base: EventSeries,
        edited: EventSeries,
        keepOwnFields: Set<DeltaField> = emptySet(),
    ) {
        // Variants and continuations are read before the base is overwritten, so the update below
        // cannot change which records get carried.
        val variants = (writer.findSeries(base.id)?.variantEvents ?: emptySet()).toList()
        val customisedDays = variants.filter { it.relation == EventRelation.SingleInstanceVariant }
        val ruleVariants = ruleVariantsToCarry(base, variants)
        val continuations = findContinuationsOf(base.id)
        writer.updateSeries(base.id, edited)
        for (day in customisedDays) {
            // Each day is re-read rather than trusted from the snapshot; one that no longer exists
            // is skipped.
            val variant = writer.findSeries(day.id) ?: continue
            // The re-read record is carried only if it is still a single-instance variant of this
            // base.
            if (variant.relation == EventRelation.SingleInstanceVariant && variant.parentId == base.id) {
                // keepOwnFields reaches only customised days, not rule variants or continuations.
                val carried = variant.applyingDelta(base, edited, keepOwnFields)
                // Hours the day set itself stay its own; only those still following the base move.
                writer.updateSeries(variant.id, carried.stillFollowingHoursOf(variant))
            }
        }
        for (variant in ruleVariants) {
            // A rule variant for which carry returns null is left untouched.
            val carried = RuleVariantFollowing.carry(variant, base, edited) ?: continue
            writer.updateSeries(variant.id, carried)
        }
        // Continuations take the change too, with the alert changes applied as copies of their own.
        for (continuation in continuations) {
            val carried = continuation
                .applyingDelta(base, edited)
                .copy(
                    alerts = continuation.alerts.withAlertChangeAsCopies(
                        continuation.id,
                        base.alerts,
                        edited.alerts,
                    ),
                )
            writer.updateSeries(continuation.id, carried)
        }
    }

    /**
     * The rule-type variants that follow the base. A `Group`-rooted series has none, so this returns empty
     * for it.
     */
    private fun ruleVariantsToCarry(base: EventSeries, variants: List<EventSeries>): List<EventSeries> =
        if (base.isGroupBase) {
            emptyList()
        } else {
            variants.filter { it.relation == EventRelation.Variant }
        }

    /**
     * Only the hours this copy follows the base for may move with the base. If the user set its time or
     * duration themselves, base's edit to those hours leaves it alone.
     */
    private fun EventSeries.stillFollowingHoursOf(day: EventSeries): EventSeries = copy(
        declaredTime = if (day.declaredTime.isInherited) Inheritable.Inherit else declaredTime,
        declaredDuration = if (day.declaredDuration.isInherited) Inheritable.Inherit else declaredDuration,
    )

    /** Every series that continues [rootId]. */
    fun findContinuationsOf(rootId: String): List<EventSeries> =
        writer.findContinuationsOf(rootId)

    /**
     * Splits a series at [splitAt]: what happens before stays with the original, what happens from
     * [splitAt] on becomes a new series.
     */
    fun splitFromOccurrence(
        base: EventSeries,
        splitAt: RuleOutput,
        edited: EventSeries,
    ): EventSeries {
        // With no days before the split, the edit goes to the whole series and the edited form is
        // returned instead of a new record.
        if (!RuleSegments.hasDaysBefore(base.dslRule, base.startDate, splitAt.date)) {
            // There is nothing upstream to stay behind, so a split here would be a relabelling: the two
            // events it creates would run over exactly the same days.
            applyToWholeSeries(base, edited)
            return edited
        }
        // Customised days at or after the split move with the tail.
        val movingVariants = base.variantEvents.filter {
            // Chosen from the base as it was before truncation, by the day each copy starts on.
            it.relation == EventRelation.SingleInstanceVariant && it.startDate >= splitAt.date
        }
        // Every segment of the rule stops at the split, the last segment first.
        val truncated = RuleSegments.of(base.dslRule).indices.reversed().fold(base.dslRule) { rule, segment ->
            RuleSegments.stop(rule, segment, splitAt)
        }
        // The base is truncated before the tail is added.
        writer.updateSeries(base.id, base.copy(dslRule = truncated))

        // Counts the base's occurrences from its start up to the day before the split. With a
        // limit of 10 and 3 days before, the tail keeps 7; with a limit of 2 and 3 days before,
        // the result is coerced up to 1 so the tail still runs once.
        val daysBeforeSplit = base.datesBetween(base.startDate, splitAt.date.minus(1, DateTimeUnit.DAY)).size
        // Stays null when the base has no occurrence limit.
        val remainingOccurrences = base.occurrenceLimit?.minus(daysBeforeSplit)?.coerceAtLeast(1)
        // Built from the base's original rule, not from the truncated one just stored.
        val rule = RuleSegments.remainingFrom(base.dslRule, splitAt.date, base.startDate)
        // Falls back to the count of the first non-exclusion segment that has one.
        val inheritedBound = RuleSegments.of(rule)
            .firstOrNull { !it.isExclusion && it.bounds.count != null }?.bounds?.count
        // The tail's rule runs from the split, bounded by what is left of the limit or else by the rule's
        // own count.
        val continuationRule = RuleSegments.add(
            "",
            rule,
            splitAt.date,
            base.startDate,
            base.endDate,
            remainingOccurrences ?: inheritedBound,
        )
        // A split of a continuation attaches the new tail to its root, so continuations never hang
        // off one another.
        val rootId = if (base.relation == EventRelation.Continuation) base.parentId ?: base.id else base.id
        // Each alert of the edited form gets a fresh id for the tail.
        val alertIds = edited.alerts.associate { it.id to idGenerator.generate() }
        val continuation = writer.addContinuation(
            continuationOf(
                base.copy(occurrenceLimit = remainingOccurrences),
                edited,
                splitAt.date,
                continuationRule,
                alertIds,
            ),
            rootId,
        )
        for (variant in movingVariants) {
            // Moved days are reparented from the base to the tail before their alerts are
            // rewritten.
            writer.reparentVariant(variant.id, base.id, continuation.id)
            keepRemovedAlerts(variant, base, alertIds)
        }
        return continuation
    }

    /**
     * When a moved day no longer carries all of the base's alerts, rewrites its alerts: those with a tail
     * id take it, its own alerts the base never had are kept.
     */
    private fun keepRemovedAlerts(
        day: EventSeries,
        base: EventSeries,
        alertIds: Map<String, String>,
    ) {
        val baseIds = base.alerts.mapTo(HashSet()) { it.id }
        val dayIds = day.alerts.mapTo(HashSet()) { it.id }
        // A day that still carries every base alert is left as it is.
        if (baseIds.all { it in dayIds }) return
        // Alerts are taken from the earlier snapshot but written onto the freshly read record.
        val moved = writer.findSeries(day.id) ?: return
        val retained = emptyAlertSet()
        day.alerts.forEach { alert ->
            alertIds[alert.id]?.let { retained.add(alert.withId(it)) } ?: run {
                if (alert.id !in baseIds) retained.add(alert)
            }
        }
        writer.updateSeries(day.id, moved.copy(alerts = retained))
    }

    /** Turns the form submitted for the tail into the continuation's own record. */
    private fun continuationOf(
        base: EventSeries,
        edited: EventSeries,
        splitDate: LocalDate,
        continuationRule: String,
        alertIds: Map<String, String>,
    ): CreateEventRequest {
        // For example, anchors on the 3rd and 5th give 2, so the tail ends two days after the
        // split.
        val durationInDays = edited.startAnchor.date.daysUntil(edited.endAnchor.date)
        // Links and phone numbers get fresh ids so the tail shares no rows with the original; an
        // inherited audience is stored as EventAudience.none.
        return edited.asCreateEventRequest().copy(
            id = idGenerator.generate(),
            date = splitDate,
            endDate = base.endDate,
            dslRule = continuationRule,
            recurrenceAnchor = base.recurrenceAnchor,
            occurrenceLimit = base.occurrenceLimit,
            // Alerts carried from the edit take their tail ids; any other gets a new one.
            alarmNotifications = emptyAlertSet().apply {
                edited.alerts.forEach { alert ->
                    add(alert.withId(alertIds[alert.id] ?: idGenerator.generate()))
                }
            },
            links = edited.links.map { it.copy(id = idGenerator.generate()) },
            phoneNumbers = edited.phoneNumbers.map { it.copy(id = idGenerator.generate()) },
            startAnchorOverride = splitDate.let { date ->
                edited.startAnchor.carriedTo(date)
            },
            endAnchorOverride = splitDate.plus(durationInDays, DateTimeUnit.DAY)
                .let { edited.endAnchor.carriedTo(it) },
            audience = edited.audience.takeUnless { it is EventAudience.Inherit } ?: EventAudience.none,
        )
    }

    fun deleteOccurrence(base: EventSeries, occurrence: LocalDate) {
        deleteOccurrence(base, RuleOutput(occurrence))
    }

    /**
     * Stops a group from landing on [occurrence] by adding an exclusion to its base rule.
     */
    fun deleteOccurrence(base: EventSeries, occurrence: RuleOutput) {
        // The series and every other occurrence stay; only this day is excluded.
        writer.updateSeries(base.id, base.excludingOccurrence(occurrence))
    }

    /** Removes a series and every series that continues it. */
    fun deleteWholeSeries(base: EventSeries) {
        // Continuations are deleted before the root, each from its own start date.
        for (continuation in findContinuationsOf(base.id)) {
            writer.deleteSeries(continuation.id, continuation.startDate)
        }
        writer.deleteSeries(base.id, base.startDate)
    }

    /**
     * Deletes a root whose customised days should survive as ordinary events: they are promoted to
     * standalone events first.
     */
    fun deleteSeriesKeepingVariants(base: EventSeries) {
        // Promotion comes first so the days are no longer tied to the root when it is deleted.
        writer.promoteVariantsToStandalone(base.id)
        writer.deleteSeries(base.id, base.startDate)
    }

    /**
     * Repairs the day a single-instance variant stands on after its own rule moves.
     *
     * The day it vacates is excluded up the chain from its owner, unless the variant still stands in for it.
     */
    fun keepMovedDayOffItsOccurrence(before: EventSeries, after: EventSeries) {
        // Only a single-instance variant whose rule changed and whose owner can still be found is
        // repaired.
        if (!before.isSingleInstanceVariant) return
        if (after.dslRule == before.dslRule) return
        val ownerId = before.parentId ?: return
        val owner = writer.findSeries(ownerId) ?: return

        // The day it has just landed on must not stay excluded up the chain.
        val landedOn = singleOccurrenceIn(after.dslRule)
        // Clearing runs before the vacated day is excluded.
        if (landedOn != null) clearExclusionOf(owner, landedOn)

        val vacated = singleOccurrenceIn(before.dslRule) ?: return
        // A variant that still generates its old day keeps it; nothing is excluded.
        if (after.stillStandsIn(vacated)) return

        excludeUpTheChain(owner.id, vacated)
    }

    /**
     * Promotes to standalone events the customised copies whose occurrence the owner no longer lands on
     * after its rule or lifespan changed.
     */
    fun promoteStrandedDayCopies(before: EventSeries, after: EventSeries) {
        // Nothing can be stranded when the rule and both dates are unchanged.
        if (
            before.dslRule == after.dslRule &&
            before.startDate == after.startDate &&
            before.endDate == after.endDate
        ) {
            return
        }
        before.variantEvents
            .filter { it.isSingleInstanceVariant }
            .filter { copy -> isStranded(copy, before, after) }
            .forEach { copy -> writer.promoteVariantToStandalone(copy.id, after.id) }
    }

    /** Whether the copy's occurrence was one of [before]'s own but is not one of [after]'s. */
    private fun isStranded(copy: EventSeries, before: EventSeries, after: EventSeries): Boolean {
        // A copy whose rule holds no single occurrence is never treated as stranded.
        val occurrence = singleOccurrenceIn(copy.dslRule) ?: return false
        return before.hasOwnOccurrence(occurrence) && !after.hasOwnOccurrence(occurrence)
    }

    /** Forgets [occurrence] from [eventId] and from every ancestor that still generates it. */
    private fun excludeUpTheChain(eventId: String, occurrence: RuleOutput) {
        var current = writer.findSeries(eventId)
        // At most 8 levels of the chain are walked.
        var steps = 0
        // A parent loop in stored data therefore ends after 8 writes instead of running forever.
        while (current != null && steps++ < MAX_CHAIN) {
            // Once an ancestor no longer stands on the day, the chain up from it has nothing left to forget.
            if (!current.hasOwnOccurrence(occurrence)) return
            writer.updateSeries(current.id, current.excludingOccurrence(occurrence))
            // Only a variant passes the walk on to its parent; a root or continuation ends it.
            if (current.relation != EventRelation.Variant) return
            current = current.parentId?.let(writer::findSeries)
        }
    }

    /**
     * Removes the exclusion of [landedOn] at every level of the variant chain that has one.
     */
    private fun clearExclusionOf(base: EventSeries, landedOn: RuleOutput) {
        var current: EventSeries? = base
        var steps = 0
        // Unlike excludeUpTheChain, this walks every variant level even where there is no
        // exclusion, writing only levels whose rule changed.
        while (current != null && steps++ < MAX_CHAIN) {
            val cleared = current.includingOccurrenceAgain(landedOn)
            if (cleared.dslRule != current.dslRule) writer.updateSeries(current.id, cleared)
            if (current.relation != EventRelation.Variant) return
            current = current.parentId?.let(writer::findSeries)
        }
    }

    /** Whether the variant, in its own right, will generate [occurrence]. */
    private fun EventSeries.stillStandsIn(occurrence: RuleOutput): Boolean =
        CoreRuleOccurrenceExpander.expandOccurrences(this, occurrence.date, occurrence.date)
            .any { it.standsInFor(occurrence) }

    /** Whether this series itself lands on the moment. */
    private fun EventSeries.hasOwnOccurrence(occurrence: RuleOutput): Boolean =
        CoreRuleOccurrenceExpander.expandOccurrences(this, occurrence.date, occurrence.date)
            .any { occurrence.standsInFor(it) }

    fun createSingleInstanceVariant(
        base: EventSeries,
        occurrence: LocalDate,
        edited: EventSeries,
    ): EventSeries = createSingleInstanceVariant(base, RuleOutput(occurrence), edited)

    /**
     * Saves a change that applies to one occurrence of a series.
     *
     * Stored as a variant rather than on the base: editing the base would move every other day with it.
     */
    fun createSingleInstanceVariant(
        base: EventSeries,
        occurrence: RuleOutput,
        edited: EventSeries,
    ): EventSeries {
        val variant = addSingleInstanceVariant(base, occurrence, edited)
        // A day that drops every tag its base had is saved again with an empty tag list.
        if (!dropsEveryTag(base, edited)) return variant
        // Runs only when the edit has no normalised tags while the base still has some.
        return saveWithNoTags(variant)
    }

    /** Whether the edit leaves no tags while the base has some. */
    private fun dropsEveryTag(base: EventSeries, edited: EventSeries): Boolean =
        edited.tags.normalisedTags().isEmpty() && base.tags.normalisedTags().isNotEmpty()

    /** Rewrites the stored variant with an empty tag list. */
    private fun saveWithNoTags(variant: EventSeries): EventSeries {
        // If the stored variant cannot be read back, the unsaved one is returned as it was.
        val saved = writer.findSeries(variant.id) ?: return variant
        val untagged = saved.copy(tags = emptyList())
        writer.updateSeries(untagged.id, untagged)
        return untagged
    }

    /**
     * The time is the edited one if it differs from the base, otherwise the base's start for this
     * occurrence; the span end is set only when the edit has one.
     */
    private fun addSingleInstanceVariant(
        base: EventSeries,
        occurrence: RuleOutput,
        edited: EventSeries,
    ): EventSeries = writer.addVariant(
        CreateEventRequest(
            id = idGenerator.generate(),
            title = edited.title,
            time = if (edited.time != base.time) edited.time else base.startOn(occurrence).time,
            tags = edited.tags,
            date = occurrence.date,
            spanEndDate = edited.spanEndDate?.let { edited.spanEndDateFor(occurrence.date) },
            dslRule = occurrence.toString(),
            duration = edited.duration.toString(),
            alarmNotifications = edited.alerts,
            allDay = edited.allDay,
            eventColour = edited.eventColour,
            location = edited.location,
            kind = edited.kind,
            visibility = edited.visibility,
            disabledDefaultAlerts = edited.disabledDefaultAlerts,
            doNotInterrupt = edited.doNotInterrupt,
        ),
        base.id,
        EventRelation.SingleInstanceVariant,
    )
}

private const val MAX_CHAIN = 8

/**
 * Reads [dslRule] as a single date-time (when it contains 'T') or a single date.
 * Returns null when it does not parse as that.
 */
fun singleOccurrenceIn(dslRule: String): RuleOutput? {
    val trimmed = dslRule.trim()
    // Any 'T' in the trimmed text selects date-time parsing, with no fallback to plain date
    // parsing if that fails.
    return if ('T' in trimmed) {
        (runCatching { LocalDateTime.parse(trimmed) }.getOrNull())
            ?.let { RuleOutput(it.date, it.time) }
    } else {
        (runCatching { LocalDate.parse(trimmed) }.getOrNull())?.let { RuleOutput(it) }
    }
}

/**
 * Applies the change from [before] to [after] to the alert copies held in this set.
 *
 * A copy matches a [before] alert by id or by content. Alerts missing from [after] drop their copy,
 * changed alerts update their copy in place (keeping the copy's id), and new alerts get a copy with
 * the id `"<ownerId>_<id>"` unless a copy with the same content already exists.
 */
fun TreeSet<EventAlert>.withAlertChangeAsCopies(
    ownerId: String,
    before: Iterable<EventAlert>,
    after: Iterable<EventAlert>,
): TreeSet<EventAlert> {
    // associateBy keeps the last alert for a repeated id, so duplicate ids in the input collapse
    // to one entry.
    val beforeMap = before.associateBy { it.id }
    val afterMap = after.associateBy { it.id }
    val result = toMutableList()

    // Each removed id drops at most one copy, the first that matches either by id or by content.
    for (id in beforeMap.keys - afterMap.keys) {
        result.removeFirst { it.id == id || content(it) == content(beforeMap.getValue(id)) }
    }

    afterMap.forEach { (id, alert) ->
        val previous = beforeMap[id]
        if (previous == null) {
            // New alert: add a copy only if none with the same content is present yet.
            if (result.none { content(it) == content(alert) }) {
                // The copy id joins owner and alert id, for example owner "u1" and id "a" give
                // "u1_a".
                result.add(alert.withId("${ownerId}_$id"))
            }
        } else if (content(previous) != content(alert)) {
            val index = result.indexOfFirst { it.id == id || content(it) == content(previous) }
            // The existing copy keeps its id. A changed alert with no matching copy is ignored.
            if (index >= 0) result[index] = alert.withId(result[index].id)
        }
    }

    return emptyAlertSet().also { next -> result.forEach { next.add(it) } }
}

/**
 * The id is left out, so alerts that differ only in id count as the same content.
 */
private fun content(alert: EventAlert): List<Any?> = listOf(
    alert.title, alert.type, alert.time, alert.triggerType, alert.timeOffsetMinutes,
    alert.action, alert.displayStyle, alert.rings, alert.enabled,
)

internal fun EventAlert.withId(id: String): EventAlert = EventAlert(
    id = id, title = title, type = type, time = time, triggerType = triggerType,
    timeOffsetMinutes = timeOffsetMinutes, action = action, displayStyle = displayStyle,
    rings = rings, enabled = enabled,
)

private fun MutableList<EventAlert>.removeFirst(selector: (EventAlert) -> Boolean) {
    val index = indexOfFirst(selector)
    if (index >= 0) removeAt(index)
}
