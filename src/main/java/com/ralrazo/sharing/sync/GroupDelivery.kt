package com.ralrazo.sharing.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.ralrazo.models.AudienceOutcome
import com.ralrazo.models.AudienceOutcome.Busy
import com.ralrazo.models.AudienceOutcome.Hidden
import com.ralrazo.models.AudienceOutcome.Visible
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventAudienceResolver
import com.ralrazo.models.EventSeries

/**
 * What an event means for a group of members: the whole audience at once,
 * not one person at a time.
 *
 * Computes, for every event record, each member's [AudienceOutcome], and how
 * a record is routed onto the under-calendar keys and the group key.
 * A record nobody may see ([AudienceOutcome.Hidden] for everyone) is not
 * delivered at all.
 *
 * Stateless.
 */
@StabilityInferred(parameters = 1)
object GroupDelivery {

    /**
     * Per-member outcome of every event record, keyed by record id. The base
     * record uses the series audience; inner and variant events are resolved
     * against it. The base record's entry is added last.
     */
    fun outcomesByRecord(
        memberIds: Collection<String>,
        series: EventSeries,
        laterJoinersSeeNothing: Boolean = false
    ): Map<String, Map<String, AudienceOutcome>> {
        val baseAudience = EventAudienceResolver.effectiveForBase(series.audience)

        val baseOutcomes = memberIds.associateWith { person ->
            val o = EventAudienceResolver.outcomeFor(person, baseAudience, series.publishAsBusy)
            // With laterJoinersSeeNothing, a Busy member missing from an explicit busy list
            // becomes Hidden; with no busy list nothing changes.
            if (o == Busy && laterJoinersSeeNothing && !leftOutOnPurpose(person, series)) {
                Hidden
            } else {
                o
            }
        }

        // Children are resolved per member against the base audience and that member's base
        // outcome, so baseOutcomes must be built first.
        val recordOutcomes = (series.innerEvents + series.variantEvents).associate { child ->
            child.id to memberIds.associateWith { person ->
                childOutcome(person, child, baseAudience, baseOutcomes.getValue(person), laterJoinersSeeNothing)
            }
        }
        // Map plus keeps the right side on a key clash, so a child sharing the series id is
        // replaced by the base outcomes.
        return recordOutcomes + (series.id to baseOutcomes)
    }

    private fun childOutcome(
        person: String,
        child: EventSeries,
        baseAudience: Set<String>,
        baseOutcome: AudienceOutcome,
        laterJoinersSeeNothing: Boolean
    ): AudienceOutcome {
        // An inheriting child copies the base outcome, later-joiner downgrade included, and
        // ignores its own busy flag.
        if (child.audience is EventAudience.Inherit) {
            return baseOutcome
        }

        val childAudience = EventAudienceResolver.effectiveForChild(child.audience, baseAudience)
        if (person in childAudience) {
            return Visible
        }

        // Busy is never granted to a member already hidden on the base record.
        if (baseOutcome != Hidden && child.publishAsBusy) {
            if (laterJoinersSeeNothing && !leftOutOnPurpose(person, child)) {
                return Hidden
            }
            return Busy
        }

        return Hidden
    }

    // With no explicit busy list, everyone counts as deliberately listed.
    private fun leftOutOnPurpose(person: String, series: EventSeries): Boolean {
        val busyFor = series.busyFor
        return busyFor == null || person in busyFor
    }

    /**
     * Routing of a record onto the under-calendar keys, or `null` when every
     * member's outcome is [AudienceOutcome.Hidden].
     *
     * With `keptPrivate` no member counts as a reader.
     */
    fun underCalendarKeys(
        outcomes: Map<String, AudienceOutcome>,
        keptPrivate: Boolean
    ): Delivery? {
        // Also true for an empty map, so no outcomes means no delivery.
        if (outcomes.values.all { it == Hidden }) {
            return null
        }

        val uniform = outcomes.values.none { it == Hidden }
        val named = if (keptPrivate) {
            emptySet<String>()
        } else {
            outcomes
                .filterValues { it == Visible }
                .keys
        }
        val busy = outcomes
            .filterValues { it != Hidden }
            .keys

        return when {
            named.isEmpty() -> {
                Delivery(
                    true,
                    if (uniform) null else busy,
                    uniform
                )
            }

            else -> {
                // For example, two Visible of three members gives a named set of two; when every
                // member is a reader the set is null.
                val anybody = named.size < outcomes.size
                Delivery(
                    false,
                    if (anybody) named else null,
                    uniform,
                    if (uniform) null else (busy - named).takeIf { it.isNotEmpty() }
                )
            }
        }
    }

    /**
     * Routing of a record onto the group key.
     *
     * Returns `null` when there are no outcomes or any member's outcome is
     * [AudienceOutcome.Hidden]. Otherwise the delivery's flag is set unless
     * the record is not kept private and every member sees it.
     */
    fun onTheGroupKey(outcomes: Map<String, AudienceOutcome>, keptPrivate: Boolean): Delivery? {
        if (outcomes.isEmpty() || outcomes.values.any { it == Hidden }) {
            return null
        }

        val everyonesHost = !keptPrivate && outcomes.values.all { it == Visible }
        return Delivery(!everyonesHost)
    }
}
