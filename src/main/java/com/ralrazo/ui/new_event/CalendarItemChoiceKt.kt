@file:JvmName("CalendarItemChoiceKt")

package com.ralrazo.ui.new_event

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.calendar_check
import obnotor.composeapp.generated.resources.calendar_days
import obnotor.composeapp.generated.resources.calendar_range
import com.ralrazo.models.CalendarItemKind

/**
 * The item kinds offered in the new-item picker, in display order.
 *
 * Sourced from [CalendarItemKind.entries] so a new kind added to the model
 * automatically appears here; the title, blurb and icon are the user-facing
 * copy for each.
 */
val CalendarItemChoices: List<CalendarItemChoice> = CalendarItemKind.entries.map { it.asChoice() }

/**
 * The when has no else branch, so every CalendarItemKind needs its own row here, and a new kind
 * will not compile until its title, blurb and icon are added. Choices appear in the enum's
 * declaration order, since the list maps entries.
 */
private fun CalendarItemKind.asChoice(): CalendarItemChoice = when (this) {
    CalendarItemKind.Event ->
        CalendarItemChoice(
            kind = this,
            title = "Event",
            blurb = "A standard calendar event.",
            icon = Res.drawable.calendar_days,
        )

    CalendarItemKind.Reminder ->
        CalendarItemChoice(
            kind = this,
            title = "Reminder",
            blurb = "An alarm or notification to remind you of something.",
            icon = Res.drawable.bell,
        )

    CalendarItemKind.Deadline ->
        CalendarItemChoice(
            kind = this,
            title = "Deadline",
            blurb = "A date something is due by. Counts down, and can be ticked off.",
            icon = Res.drawable.calendar_check,
        )

    CalendarItemKind.TimePeriod ->
        CalendarItemChoice(
            kind = this,
            title = "Time Period",
            blurb = "A holiday or time off, spanning a range of days.",
            icon = Res.drawable.calendar_range,
        )
}
