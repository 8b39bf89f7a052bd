package com.ralrazo.data

import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventSeries
import com.ralrazo.models.emptyAlertSet

/**
 * Carries an edit of a series' presentation into a variant of it.
 *
 * A field follows the edit only where the variant still carried the value
 * the edit started from and the edit actually changed it. Alerts follow
 * alongside: alerts the variant switched off stay off, alerts the variant
 * added on its own are kept.
 */
object RuleVariantFollowing {
    /**
     * The edit-followed copy of [variant], or null when no field followed the
     * edit. [before] is the presentation before the edit; [after] is the
     * presentation after it.
     */
    fun carry(variant: EventSeries, before: EventSeries, after: EventSeries): EventSeries? {
        var carried = variant
        var changed = false

        fun <T> follow(base: EventSeries.() -> T, set: EventSeries.() -> EventSeries) {
            val oldBase = before.base()
            // Comparing against the untouched variant keeps the variant's own overrides and
            // ignores fields the edit left alone.
            if (oldBase != after.base() && variant.base() == oldBase) {
                carried = carried.set()
                changed = true
            }
        }

        follow({ title }, { copy(title = after.title) })
        follow({ location }, { copy(location = after.location) })
        follow({ eventColour }, { copy(eventColour = after.eventColour) })
        // Tags are compared by id only, but when they follow, the edited tag objects are copied
        // whole.
        follow({ tags.map { tag -> tag.id } }, { copy(tags = after.tags) })
        follow({ doNotInterrupt }, { copy(doNotInterrupt = after.doNotInterrupt) })
        follow({ disabledDefaultAlerts }, { copy(disabledDefaultAlerts = after.disabledDefaultAlerts) })

        // Alerts alone never mark a change; if no field followed, the alerts are not carried
        // either.
        if (!changed) return null
        return carried.copy(alerts = alertsAfter(variant, before, after))
    }

    /**
     * The edited alerts minus those the variant had switched off relative to
     * [before], plus the alerts the variant added itself.
     */
    private fun alertsAfter(
        variant: EventSeries,
        before: EventSeries,
        after: EventSeries,
    ): TreeSet<EventAlert> {
        // E.g. before {1,2}, variant {1,3}, after {1,2,4}: removed is {2}, so the result is {1,4}
        // plus the variant's own {3}.
        val baseIds = before.alerts.map { it.id }.toSet()
        val removed = baseIds - variant.alerts.map { it.id }.toSet()
        return emptyAlertSet().apply {
            after.alerts.filter { it.id !in removed }.forEach { add(it) }
            variant.alerts.filter { it.id !in baseIds }.forEach { add(it) }
        }
    }
}
