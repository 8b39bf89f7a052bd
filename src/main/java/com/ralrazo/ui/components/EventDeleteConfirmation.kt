package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralrazo.dates.SpanDateDisplay
import com.ralrazo.models.EventSeries
import com.ralrazo.models.repeatsMoreThanOnce
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/**
 * Delete confirmation for an [event]. Every action dismisses the dialog before running.
 * The per-occurrence action is only offered when the event repeats more than once, and the
 * keep-variants action only when the event's family has variants.
 */
@Composable
fun EventDeleteConfirmation(
    event: EventSeries,
    occurrence: LocalDate?,
    onDelete: () -> Unit,
    onDeleteOccurrence: (() -> Unit)?,
    onDeleteKeepingVariants: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Null unless the caller passed a callback and the event repeats more than once; this also
    // decides whether the "repeats" body text appears.
    val perOccurrence = onDeleteOccurrence.takeIf { event.repeatsMoreThanOnce }
    val family = deleteFamilyOf(event)
    val title = event.title.ifBlank { "this event" }
    val body = if (perOccurrence != null) "This event repeats." else null
    val occurrenceLabel = occurrence?.let { formatOccurrenceShort(it) }
    // Keyed on both lambdas so the wrapper is rebuilt only when either changes; dismiss always
    // runs before the delete.
    val onDeleteThisOccurrence = perOccurrence?.let { delete ->
        remember(onDismiss, delete) { { onDismiss(); delete() } }
    }
    val variants = family.variants
    val innerEvents = family.innerEvents
    val keepVariants = onDeleteKeepingVariants?.takeIf { family.variants.isNotEmpty() }
    val onPromote = keepVariants?.let { keep ->
        remember(onDismiss, keep) { { onDismiss(); keep() } }
    }
    val eventId = event.id
    val onConfirm = remember(onDismiss, onDelete) { { onDismiss(); onDelete() } }
    ConfirmDeleteDialog(
        itemName = title,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        detail = body,
        onDeleteOccurrence = onDeleteThisOccurrence,
        occurrenceLabel = occurrenceLabel,
        variants = variants,
        innerEvents = innerEvents,
        onKeepVariants = onPromote,
        eventId = eventId,
        occurrence = occurrence,
    )
}

/** `Mon, 27 Jul` — the occurrence label used in the delete chooser. */
private fun formatOccurrenceShort(date: LocalDate): String {
    // DayOfWeek ordinals run Monday = 0 to Sunday = 6, matching this list's order.
    val day = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[date.dayOfWeek.ordinal]
    // Month numbers run 1..12, so subtract one to index this list.
    val month = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )[date.month.number - 1]
    // The day of month is not zero-padded, so the fifth prints as "5".
    return "$day, ${date.day} $month"
}

/**
 * Span label for the event-card time slot: the span length, followed by `until <numeric end>`
 * when [end] is after [start].
 */
fun spanCardLabel(start: LocalDate, end: LocalDate): String {
    val days = SpanDateDisplay.lengthLabel(start, end)
    // An end on or before the start gets only the length label, with no "until" part.
    if (end <= start) return days
    return "$days \u00b7 until ${SpanDateDisplay.numeric(end)}"
}
