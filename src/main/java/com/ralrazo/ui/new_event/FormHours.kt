package com.ralrazo.ui.new_event

import com.ralrazo.models.EventHours
import com.ralrazo.models.Inheritable
import com.ralrazo.models.isInherited

/**
 * The form's hours as the model's [EventHours]: each time is `Set` when its field has been
 * stated, `Inherit` otherwise.
 */
fun NewEventFormState.hours(): EventHours =
    EventHours(
        if (statedHours.contains(HourField.Start)) Inheritable.Set(startTime) else Inheritable.Inherit,
        if (statedHours.contains(HourField.End)) Inheritable.Set(endTime) else Inheritable.Inherit,
        if (statedHours.contains(HourField.Duration)) Inheritable.Set(duration) else Inheritable.Inherit,
    )

/** Whether [field] is stated outright, derived from the other two, or blank. */
fun EventHours.stateOf(field: HourField): HourFieldState {
    // A field counts as stated only when the form's own value is not Inherit.
    val stated = !pick(this, field).isInherited
    if (stated) return HourFieldState.Stated
    // An unstated field that resolved() fills in is Derived. One still inherited after resolving
    // is Blank.
    val derived = pick(resolved(), field).isInherited
    return if (derived) HourFieldState.Blank else HourFieldState.Derived
}

/**
 * Returns the component of [eventHours] that matches [field], so the same check works on raw and
 * resolved hours.
 */
private fun pick(eventHours: EventHours, field: HourField): Inheritable<*> =
    when (field) {
        HourField.Start -> eventHours.start
        HourField.End -> eventHours.end
        HourField.Duration -> eventHours.duration
    }

/** Whether [field] is stated outright, derived from the other two, or blank. */
fun NewEventFormState.stateOf(field: HourField): HourFieldState = hours().stateOf(field)

/** The stated hours with [field] added. */
fun NewEventFormState.stating(field: HourField): Set<HourField> = statedHours + field

/** The stated hours with [field] removed. */
fun NewEventFormState.clearing(field: HourField): Set<HourField> = statedHours - field
