package com.ralrazo.ui.screens.variant_event

import com.ralrazo.models.EventHours
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventSeries
import com.ralrazo.models.Inheritable
import com.ralrazo.models.hours
import com.ralrazo.models.isInherited
import com.ralrazo.models.valueOrNull
import kotlinx.datetime.LocalTime

/**
 * The resolved hour fields of a shift, each with the [HourSource] it came from.
 */
data class ShiftHours(
    val hours: EventHours,
    val startFrom: HourSource,
    val endFrom: HourSource,
    val durationFrom: HourSource,
) {
    /** True when neither [startFrom] nor [durationFrom] is [HourSource.Missing]. */
    val isComplete: Boolean get() = startFrom != HourSource.Missing && durationFrom != HourSource.Missing
}

/**
 * Resolves what a shift's hours look like from its three stated overrides,
 * falling back field by field to the source group's resolved hours.
 *
 * With two or more overrides stated, the source group's hours are not used at
 * all. With exactly one, the source group's hours are first adjusted by
 * [groupFillingIn] so the lone override combines with the group's remaining
 * hours instead of conflicting with them.
 */
fun shiftHours(
    base: EventSeries,
    startOverride: LocalTime?,
    endOverride: LocalTime?,
    durationOverride: Duration?
): ShiftHours {
    val overrides = EventHours(
        start = Inheritable.of(startOverride),
        end = Inheritable.of(endOverride),
        duration = Inheritable.of(durationOverride)
    )
    // With two or more stated, those fields decide the rest, so group hours would only conflict
    // with them. No group field is used here.
    val inheritedHours = if (overrides.declaredCount >= 2) EventHours() else groupFillingIn(overrides, base.hours.resolved())

    val start = overrides.start.orElseInheritable(inheritedHours.start)
    val end = overrides.end.orElseInheritable(inheritedHours.end)
    // Resolving after the merge lets a field that is neither stated nor taken from the group still
    // come out set. sourceOf reports that case as Derived.
    val derived = EventHours(
        start = start,
        end = end,
        duration = overrides.duration.orElseInheritable(inheritedHours.duration)
    ).resolved()

    return ShiftHours(
        derived,
        sourceOf(startOverride != null, inheritedHours.start, derived.start),
        sourceOf(endOverride != null, inheritedHours.end, derived.end),
        sourceOf(durationOverride != null, inheritedHours.duration, derived.duration)
    )
}

/**
 * With a lone stated field, clears the group field that should instead be
 * derived: a lone start (with a group duration) or a lone duration (with a
 * group start) clears the group's end; a lone end (with a group duration)
 * clears the group's start.
 */
private fun groupFillingIn(stated: EventHours, group: EventHours): EventHours = when {
    stated.declaredCount != 1 -> group
    // Only one field is stated here, so at most one of these branches matches. For example, a lone
    // start of 09:00 with a group duration of 1h drops the group end, so the end comes out as
    // 10:00.
    !stated.start.isInherited && !group.duration.isInherited -> group.copy(end = Inheritable.Inherit)
    !stated.end.isInherited && !group.duration.isInherited -> group.copy(start = Inheritable.Inherit)
    !stated.duration.isInherited && !group.start.isInherited -> group.copy(end = Inheritable.Inherit)
    else -> group
}

/** [this] if it isn't inherit; otherwise [fallback]. */
private fun <T> Inheritable<T>.orElseInheritable(fallback: Inheritable<T>): Inheritable<T> =
    if (isInherited) fallback else this

private fun <T> sourceOf(stated: Boolean, fromGroup: Inheritable<T>, resolved: Inheritable<T>): HourSource = when {
    stated -> HourSource.Stated
    // The group is checked before the resolved value, so a field the group supplies reads
    // Inherited, never Derived.
    !fromGroup.isInherited -> HourSource.Inherited
    !resolved.isInherited -> HourSource.Derived // couldn't be met from the group's own values
    else -> HourSource.Missing // couldn't even be derived
}

/**
 * The duration a variant stores for this shift: [stated] whenever given;
 * [derived] when both start and end were stated; otherwise inherited.
 */
fun durationToStore(
    stated: Duration?,
    startStated: Boolean,
    endStated: Boolean,
    derived: Inheritable<Duration>
): Inheritable<Duration> = when {
    stated != null -> Inheritable.Set(stated)
    // Only when both ends are stated does the derived duration depend on the shift alone, so only
    // then is it pinned. Otherwise it stays inherited.
    startStated && endStated -> derived
    else -> Inheritable.Inherit
}

/** The readable note for a [shiftHours] field the user left unchanged. */
fun derivationLabel(field: ShiftHourField, hours: EventHours): String? = when (field) {
    // With no known duration there is nothing to show the derivation with, so the label is null.
    ShiftHourField.Start -> hours.duration.valueOrNull?.let { "End − $it" }
    ShiftHourField.End -> hours.duration.valueOrNull?.let { "Start + $it" }
    ShiftHourField.Duration -> "Start to end"
}

/**
 * Which of the given overrides replace an hour that [base]'s resolved hours
 * actually have.
 */
fun overriddenFields(
    base: EventSeries,
    startOverride: LocalTime?,
    endOverride: LocalTime?,
    durationOverride: Duration?
): Set<ShiftHourField> {
    val baseHours = base.hours.resolved()
    return buildSet {
        // Overriding an hour the group leaves unset is not reported as replacing it.
        if (startOverride != null && !baseHours.start.isInherited) add(ShiftHourField.Start)
        if (endOverride != null && !baseHours.end.isInherited) add(ShiftHourField.End)
        if (durationOverride != null && !baseHours.duration.isInherited) add(ShiftHourField.Duration)
    }
}
