package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.rememberCalendarToday
import com.ralrazo.ui.new_event.EventDraft

import kotlinx.datetime.LocalDate

/**
 * The single card the rota editor lives in: the month, the paintable week
 * grid and the keypad together in one card.
 */
@Composable
private fun RotaCard(
    wizard: EventGroupWizardState,
    shifts: List<EventDraft>,
    rota: Map<LocalDate, List<String>>,
    selectedName: String?,
    counts: Map<String, Int>,
    monthShifts: Int,
    monthMinutes: Int,
    monthHasDays: Boolean,
    occurrencesOf: (EventDraft) -> Collection<LocalDate>,
    byDay: Boolean,
    onByDay: (Boolean) -> Unit,
    onClearMonth: () -> Unit,
    onEditShifts: () -> Unit,
    onAddShift: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val today = rememberCalendarToday()
    val month = wizard.rotaMonth

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 14.dp),
    ) {
        // The caption changes with the mode underneath it: in by-day the pointer
        // is what matters, in by-shift it's whether anything is picked.
        when {
            byDay && wizard.rotaPointer == null -> TapADayToStart()
            byDay -> {
                // Titles of the shifts on the pointer day, in rota order. Ids with no matching
                // shift are dropped, and with no pointer the list is empty.
                val onPointer = wizard.rotaPointer?.let { rota[it].orEmpty().mapNotNull { id -> shifts.firstOrNull { s -> s.id == id }?.title } }.orEmpty()
                Text(
                    text = pointerHint(wizard.rotaPointer, onPointer, wizard.allowManyPerDay).annotated(),
                    color = colors.muted,
                    fontFamily = bodyFont,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            else -> {
                val caption = when {
                    // Erasing is checked first, so its caption wins even while a shift is still
                    // selected.
                    wizard.erasing -> "Tap a day to take everything off it. Pick a shift to paint again."
                    selectedName == null -> "Pick a shift, then tap the days it is on."
                    wizard.allowManyPerDay -> "Tap a day to put $selectedName on it. Two shifts can share a day."
                    else -> "Tap a day to put $selectedName on it."
                }
                Text(
                    text = caption,
                    color = colors.muted,
                    fontFamily = bodyFont,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
        }

        MonthStepper(month = month, onMonth = { wizard.rotaMonth = it })

        SharedCalendarWeekdayHeader(colors)

        PaintableWeeks(
            month = month,
            today = today,
            rota = rota,
            wizard = wizard,
            byDay = byDay,
            onPointerDay = { date ->
                if (byDay) {
                    // In by-day mode a tap goes through pointerTap; in by-shift mode it goes to
                    // tapDay, the same path as onDayTap when not erasing.
                    wizard.pointerTap(date, occurrencesOf)
                } else {
                    wizard.tapDay(date, occurrencesOf)
                }
            },
            onDayTap = { date ->
                if (wizard.erasing) wizard.pressOff(date, occurrencesOf) else wizard.tapDay(date, occurrencesOf)
            },
        )

        // Keys for the named shifts, each in its colour for the current theme.
        val theme = LocalCalendarThemeMode.current
        // Only named seeds get a key. The swatch is resolved for the current theme mode, so keys
        // recolour when the theme changes.
        val seeds = wizard.seeds.filter { it.isNamed }.map {
            ShiftKey(
                id = it.id,
                name = it.name,
                code = it.code,
                swatch = it.colour.colourForTheme(theme).asComposeColor(),
            )
        }

        // Switching mode through onByDay always turns erasing off first, so a new mode never
        // starts in erase.
        ShiftKeypad(
            shifts = seeds,
            daysOffCode = if (wizard.asksForDaysOffCode) wizard.daysOffCode else "",
            byDay = byDay,
            onByDay = {
                wizard.erasing = false
                onByDay(it)
            },
            selectedId = when {
                // By-day highlights no key, because the press acts on the pointer day rather than
                // choosing a brush.
                byDay -> null
                // The "off" id highlights the days-off key while erasing.
                wizard.erasing -> "off"
                else -> wizard.rotaSelectedId
            },
            counts = counts,
            onPick = { id ->
                if (byDay) {
                    // In by-day mode picking a shift applies it to the pointer day instead of
                    // selecting it.
                    wizard.pressShift(id, occurrencesOf)
                } else {
                    // Picking a shift leaves erase mode, so the next tap paints that shift.
                    wizard.erasing = false
                    wizard.rotaSelectedId = id
                }
            },
            onPaint = {
                if (byDay) wizard.pressDayOff(occurrencesOf) else {
                    // In by-shift mode the days-off key only arms erasing; in by-day it marks the
                    // pointer day off.
                    wizard.erasing = true
                }
            },
            onMoveBack = { wizard.movePointer(forward = false) },
            onMoveForward = { wizard.movePointer(forward = true) },
            onAddShift = onAddShift,
            pointerInactive = byDay && wizard.rotaPointer == null,
            allowMany = wizard.allowManyPerDay,
            onAllowMany = { wizard.allowManyPerDay = it },
        )

        // Month summary with the month-wide actions beside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hours appear only for a positive total; 3 shifts and 0 minutes reads "3 shifts this
            // month".
            val hoursPart = if (monthMinutes > 0) " · ${monthMinutes.formatHours()}" else ""
            // Singular only for exactly one: "1 shift", but "0 shifts" and "2 shifts".
            Text(
                text = "$monthShifts shift${if (monthShifts == 1) "" else "s"} this month$hoursPart",
                color = colors.faint,
                fontFamily = bodyFont,
                fontSize = 11.5.sp,
                modifier = Modifier.weight(1f).padding(end = 6.dp),
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SmallOutlined(
                    label = "Edit Shifts",
                    on = false,
                    enabled = true,
                    onClick = onEditShifts,
                )
                // Disabled when the month has no days to clear.
                SmallOutlined(
                    label = "Clear Month",
                    on = false,
                    enabled = monthHasDays,
                    onClick = onClearMonth,
                )
            }
        }
    }
}
