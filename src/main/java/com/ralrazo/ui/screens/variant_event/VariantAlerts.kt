package com.ralrazo.ui.screens.variant_event

import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.EventAlert

/**
 * Sort order for the shift sheet's alert list: by time in minutes (alerts
 * without a time sort as 0). Ties break on id so equal-time alerts keep a
 * stable position.
 */
private fun alertOrder(): Comparator<EventAlert> =
    compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id }

/**
 * The shift's resulting alert list: its [base] alerts minus [removals], plus
 * the shift's [additions], sorted by time then id.
 */
fun effectiveAlerts(
    base: TreeSet<EventAlert>,
    removals: Set<String>,
    additions: TreeSet<EventAlert>
): TreeSet<EventAlert> = TreeSet<EventAlert>(alertOrder()).apply {
    // Removals apply only to base alerts. Additions are never filtered, and the result follows
    // alertOrder regardless of input order.
    base.filter { it.id !in removals }.forEach { add(it) }
    additions.forEach { add(it) }
}

/**
 * [this] form state with its alert diff rebuilt from a new [effective] list:
 * anything in [effective] matching a [base] alert id with identical content is
 * treated as untouched, and only the rest end up in `removedAlertIds` /
 * `addedAlerts`.
 */
fun NewVariantEventFormState.withEffectiveAlerts(
    base: Iterable<EventAlert>,
    effective: Iterable<EventAlert>
): NewVariantEventFormState {
    // If base repeats an id, the last alert with that id is the one compared.
    val baseById = base.associateBy { it.id }
    // A reused id doesn't promise the payload is unchanged, so "untouched"
    // has to be content equality, not just id presence.
    val keptIds = effective
        .filter { baseById[it.id]?.content() == it.content() }
        .map { it.id }
        .toSet()
    // An edited alert keeps its id but fails the content check. It is listed as removed and also
    // re-added with its new content.
    return copy(
        alertRemovals = baseById.keys - keptIds,
        alertAdditions = TreeSet<EventAlert>(alertOrder()).apply {
            effective.filter { it.id !in keptIds }.forEach { add(it) }
        }
    )
}

/** The fields of an [EventAlert] compared by [withEffectiveAlerts]'s untouched check. */
private fun EventAlert.content(): List<Any?> = listOf(
    id, title, type, time, triggerType,
    // Compare the offset as total minutes so equivalent spellings match.
    timeOffsetMinutes?.toTotalMinutes(), action, displayStyle, rings, enabled
)
