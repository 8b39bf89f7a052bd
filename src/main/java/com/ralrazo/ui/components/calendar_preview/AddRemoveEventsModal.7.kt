package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.clickable
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

@Composable
private fun ScheduleLegendEntry(
    colors: CalendarColors,
    schedule: ScheduleInfo,
    isActive: Boolean,
    selectable: Boolean,
    onClick: () -> Unit
) {
    // The clip comes before the click modifier, so the press indication stays inside the rounded
    // corners. Entries that are not selectable get no click handling at all.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .then(
                if (selectable) Modifier.clickable(onClick = onClick)
                else Modifier
            )
    ) {
        // An entry is only ever shown as filtered while it is selectable, whatever its active
        // state.
        LegendEntryItem(
            colors = colors,
            entry = LegendEntry(title = schedule.title, color = schedule.color),
            isFiltered = isActive && selectable
        )
    }
}

/**
 * Builds a per-date ownership map from raw per-schedule resolved dates.
 *
 * Ownership follows [dayOwners]: the first schedule in [schedules] is only a
 * fallback, the remaining schedules are tried in list order and the earliest
 * one claiming a date owns it.
 *
 * Dates claimed by no schedule are simply absent from the returned map.
 */
internal fun buildOwnershipMap(
    schedules: List<ScheduleInfo>,
    datesBySchedule: Map<String, Set<LocalDate>>
): Map<LocalDate, String> {
    // The order of the schedules decides priority here. Reordering the list changes which schedule
    // owns shared dates.
    val orderedIds = schedules.map { it.id }
    return dayOwners(orderedIds, datesBySchedule)
}

/**
 * Resolves day ownership for a set of schedules.
 *
 * The schedules after the first in [scheduleIds] are tried in order, and the
 * earliest one claiming a date owns it. The first schedule comes last and only
 * owns the dates none of the others cover.
 */
fun dayOwners(
    scheduleIds: List<String>,
    datesBySchedule: Map<String, Set<LocalDate>>
): Map<LocalDate, String> {
    val result = mutableMapOf<LocalDate, String>()
    // Move the primary schedule to the end; the first schedule to claim a date keeps it,
    // so the primary only fills in dates left over by the others.
    val orderedIds = scheduleIds.drop(1) + scheduleIds.take(1)
    for (scheduleId in orderedIds) {
        // A schedule id with no entry in the map claims no dates, and an empty id list gives an
        // empty map.
        val dates = datesBySchedule[scheduleId] ?: emptySet()
        for (date in dates) {
            // The first claimer keeps a date, so an id repeated in the list can never win anything
            // new. With ids [A, B, C], the order tried is B, C, A. If B and C both resolve Jan 5,
            // B owns it, and A gets only dates neither covers.
            if (date !in result) result[date] = scheduleId
        }
    }
    return result
}


// ─── Previews ──────────────────────────────────────────────────────────────

private fun previewBaseEvent(withVariant: Boolean = true): com.ralrazo.models.EventSeries {
    val team1Tag = com.ralrazo.models.EventTag.fixed("work", "Work", com.ralrazo.ui.colours.Colour(59, 130, 246))
    val team2Tag = com.ralrazo.models.EventTag.fixed("health", "Health", com.ralrazo.ui.colours.Colour(34, 197, 94))
    // 2026-01-01 is a Thursday
    val thursdayStartDate = kotlinx.datetime.LocalDate(2026, 1, 1)

    // Variant: Thursdays at 09:30
    val variantTriggerStart = com.ralrazo.models.DateTimeAnchor.floating(thursdayStartDate, kotlinx.datetime.LocalTime(9, 30))
    val variantTriggerEnd = com.ralrazo.models.DateTimeAnchor.floating(thursdayStartDate, kotlinx.datetime.LocalTime(9, 30))
    val variant = com.ralrazo.models.EventSeries(
        id = "standup-extended",
        title = "Extended Standup",
        startAnchor = variantTriggerStart,
        endAnchor = variantTriggerEnd,
        tags = listOf(team2Tag),
        startDate = thursdayStartDate,
        dslRule = "Thu",
        eventColour = previewColour(com.ralrazo.ui.colours.Colour(34, 140, 70)),
    )

    // Base: Mon/Wed/Fri at 09:00
    val baseStartDate = kotlinx.datetime.LocalDate(2026, 1, 1)
    val triggerStart = com.ralrazo.models.DateTimeAnchor.floating(baseStartDate, kotlinx.datetime.LocalTime(9, 0))
    val triggerEnd = com.ralrazo.models.DateTimeAnchor.floating(baseStartDate, kotlinx.datetime.LocalTime(9, 0))
    // The variant is attached only when withVariant is true.
    return com.ralrazo.models.EventSeries(
        id = "standup-base",
        title = "Team Standup",
        startAnchor = triggerStart,
        endAnchor = triggerEnd,
        tags = listOf(team1Tag),
        startDate = baseStartDate,
        dslRule = "Mon,Wed,Fri",
        eventColour = previewColour(com.ralrazo.ui.colours.Colour(59, 110, 200)),
    ).apply { if (withVariant) this.addVariantEvent(variant) }
}

private fun previewColour(colour: com.ralrazo.ui.colours.Colour) =
    com.ralrazo.ui.colours.ColourLightDark(colour, com.ralrazo.ui.colours.ThemeColourTransformer.Theme.LIGHT)

/**
 * Preview-friendly rule resolver. Any rule containing "Mon" resolves to Mon/Wed/Fri;
 * any other rule ("Thu", etc.) resolves to Thursdays. [startDate] is not used.
 */
internal fun previewResolveRuleForMonth(
    rule: String,
    startDate: LocalDate,
    month: Month
): Set<LocalDate> {
    val targetDays = if (rule.contains("Mon"))
        setOf(1, 3, 5) // Mon, Wed, Fri
    else
        setOf(4)       // Thursday
    // This is the month's length, for example 28 or 29 for February.
    val daysInMonth = month.lastDay().day
    return (1..daysInMonth)
        .map { day -> kotlinx.datetime.LocalDate(month.year, month.month, day) }
        .filter { date -> date.dayOfWeek.isoDayNumber in targetDays }
        .toSet()
}
