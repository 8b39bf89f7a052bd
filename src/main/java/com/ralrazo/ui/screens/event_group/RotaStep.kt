/*
 * Builds the rota editor card from five parts: a mode-dependent caption, a month stepper, a grid
 * of day cells that can be tapped or dragged over, a shift keypad and a month summary row.
 * `EventGroupWizardState` holds the editing state that these parts read and write: `rotaMonth`,
 * `rotaPointer`, `rotaSelectedId`, `erasing` and `allowManyPerDay`. Grid taps go to `pointAt` in
 * by-day mode or `paintTap` in by-shift mode, and drags go to `paintDrag`; keypad presses either
 * call wizard methods or change the selection and erase flag. Drag hit-testing works in two steps:
 * each day cell records its root-space bounds into a shared map, and the grid's gesture handler
 * then checks the pointer position against that map.
 */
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
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import com.ralrazo.models.units.Month
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.Switch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.ui.new_event.EventFormHeader

/**
 * The single card the rota editor lives in: the month, the paintable week
 * grid and the keypad together in one card.
 */
@Composable
internal fun RotaCard(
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
    // The month comes from the wizard, so when the stepper writes `rotaMonth` the grid recomposes
    // with the new month.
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
            // In by-day mode with no pointer yet, the only useful prompt is to pick a day.
            byDay && wizard.rotaPointer == null -> TapADayToStart()
            byDay -> {
                // Turns the shift ids on the pointer day into titles; ids with no matching draft
                // in `shifts` are dropped, and with no pointer the list is empty.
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
                // Order matters here: erasing wins over any selection, so a selected shift still
                // gets the erase caption while `erasing` is set.
                val caption = when {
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

        // The stepper gets no copy of its own; it writes the chosen month straight back into the
        // wizard.
        MonthStepper(month = month, onMonth = { wizard.rotaMonth = it })

        SharedCalendarWeekdayHeader(colors)

        PaintableWeeks(
            month = month,
            today = today,
            rota = rota,
            wizard = wizard,
            byDay = byDay,
            onTap = { date ->
                if (byDay) {
                    // In by-day mode a tap moves the pointer to the day; in by-shift mode it
                    // paints it, or takes everything off it while erasing.
                    wizard.pointAt(date)
                } else {
                    // Every painting call, tap or drag, receives the same `occurrencesOf` lambda
                    // that `RotaCard` was given.
                    wizard.paintTap(date, occurrencesOf)
                }
            },
            onDragOver = { date -> wizard.paintDrag(date, occurrencesOf) },
        )

        // Keys for the named shifts, each in its colour for the current theme.
        val theme = LocalCalendarThemeMode.current
        // Only named seeds become keys, while the grid colours days from every seed. A day can
        // therefore show a colour that has no key.
        val seeds = wizard.seeds.filter { it.isNamed }.map {
            ShiftKey(
                id = it.id,
                name = it.name,
                code = it.code,
                colour = it.colour.colourForTheme(theme).asComposeColor(),
            )
        }

        // Switching between modes always clears `erasing` first, so erase mode never carries over
        // into by-day mode.
        ShiftKeypad(
            keys = seeds,
            daysOffCode = if (wizard.asksForDaysOffCode) wizard.daysOffCode else "",
            oneDayAtATime = byDay,
            onOneDayAtATime = {
                wizard.erasing = false
                onByDay(it)
            },
            pickedId = when {
                // `pickedId` decides which key looks selected: none in by-day, the "off" key while
                // erasing, otherwise the selected shift.
                byDay -> null
                wizard.erasing -> "off"
                else -> wizard.rotaSelectedId
            },
            counts = counts,
            onShift = { id ->
                if (byDay) {
                    // In by-day mode a shift key is handed to the wizard, which applies it with
                    // the pointer state. In by-shift mode it just becomes the paint colour and
                    // leaves erase mode.
                    wizard.pressShiftKey(id, occurrencesOf)
                } else {
                    wizard.erasing = false
                    wizard.rotaSelectedId = id
                }
            },
            onDayOff = {
                if (byDay) wizard.pressDayOff(occurrencesOf) else {
                    // In by-shift mode the day-off key turns on erasing instead of writing
                    // anything.
                    wizard.erasing = true
                }
            },
            onBack = { wizard.movePointer(forward = false) },
            onSkip = { wizard.movePointer(forward = true) },
            onAddShift = onAddShift,
            waitingForDay = byDay && wizard.rotaPointer == null,
            addBeside = wizard.allowManyPerDay,
            onAddBeside = { wizard.allowManyPerDay = it },
        )

        // Month summary with the month-wide actions beside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The hours part is left out when there are no minutes, e.g. 0 gives just the shift
            // count.
            val hoursPart = if (monthMinutes > 0) " · ${formatHours(monthMinutes)}" else ""
            // Example: 1 shift gives "1 shift this month", while 3 shifts and 450 minutes give "3
            // shifts this month · 7h 30m".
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
                // Clear Month is disabled when the month has no filled days, so it cannot be
                // pressed on an empty month.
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

/**
 * Draws the month as week rows of day cells and turns horizontal drags into one `onDragOver` call
 * per day crossed. Taps are handled by each cell through `onTap`.
 */
@Composable
private fun PaintableWeeks(
    month: Month,
    today: LocalDate,
    rota: Map<LocalDate, List<String>>,
    wizard: EventGroupWizardState,
    byDay: Boolean,
    onTap: (LocalDate) -> Unit,
    onDragOver: (LocalDate) -> Unit,
) {
    // Keyed by day of month and recreated when the month changes, so rectangles from the previous
    // month's layout cannot be hit.
    val cellBounds = remember(month) { mutableStateMapOf<Int, Rect>() }
    // The grid's own root position, used to move pointer positions from grid-local space into the
    // root space that `cellBounds` uses.
    val gridOrigin = remember { mutableStateOf(Offset.Zero) }
    // Days already reported during the current drag, so each one fires only once.
    val dragged = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val theme = LocalCalendarThemeMode.current
    // Colour and code maps cover all seeds, named or not, and are rebuilt on every recomposition
    // so a theme change shows at once.
    val seedColour = wizard.seeds.associate { it.id to it.colour.colourForTheme(theme).asComposeColor() }
    val codes = wizard.seeds.associate { it.id to it.code }
    // The `pointerInput` keys restart gesture detection whenever the month, selection, erase flag,
    // many-per-day flag or mode changes. Otherwise the running detector would keep the values it
    // started with.
    Column(
        modifier = Modifier.fillMaxWidth().onGloballyPositioned { gridOrigin.value = it.positionInRoot() }.pointerInput(month, wizard.rotaSelectedId, wizard.allowManyPerDay, wizard.erasing, byDay) {
            // By-day mode has no drag painting; days are only tapped there.
            if (byDay) return@pointerInput
            detectHorizontalDragGestures(
                onDragStart = { dragged.value = emptySet() },
                onDragEnd = { dragged.value = emptySet() },
                onDragCancel = { dragged.value = emptySet() },
                onHorizontalDrag = { change, _ ->
                    val hit = cellBounds.entries.firstOrNull { it.value.contains(change.position + gridOrigin.value) }?.key
                    if (hit != null && hit !in dragged.value) {
                        // The day is marked before `onDragOver` fires, so a finger resting in one
                        // cell, or going back over it in the same drag, reports that day only
                        // once.
                        dragged.value = dragged.value + hit
                        onDragOver(LocalDate(month.year, month.month, hit))
                    }
                },
            )
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each week is a row of slots; null slots are the padding before the first day or after
        // the last.
        weeksOf(month).forEach { week ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                week.forEach { day ->
                    if (day == null) {
                        // An empty square with the same weight keeps the seven columns lined up in
                        // partial weeks.
                        Box(modifier = Modifier.weight(1f).aspectRatio(1f))
                    } else {
                        val date = LocalDate(month.year, month.month, day)
                        val owners = rota[date].orEmpty()
                        val colours = owners.mapNotNull { seedColour[it] }
                        // Position of the selected shift among the day's owners, e.g. owners [A,
                        // B] with B selected gives 1. It is null when the shift is absent, while
                        // erasing, or in by-day mode.
                        val myColourIdx = owners.indexOf(wizard.rotaSelectedId).takeIf { it >= 0 && !wizard.erasing && !byDay }
                        val isToday = date == today
                        // By-day cells show the non-blank codes of their shifts joined by slashes,
                        // e.g. "E/N"; by-shift cells show no code.
                        val shiftLabel = if (byDay) owners.mapNotNull { codes[it]?.takeIf(String::isNotBlank) }.joinToString("/") else null
                        val isPointer = byDay && date == wizard.rotaPointer
                        PaintedDayCell(
                            day = day,
                            colours = colours,
                            selectedIndex = myColourIdx,
                            isToday = isToday,
                            solid = byDay,
                            onTap = { onTap(date) },
                            modifier = Modifier
                                .onGloballyPositioned { coords ->
                                    val pos = coords.positionInRoot()
                                    val size = coords.size
                                    // Bounds are kept in root coordinates, matching the converted
                                    // drag position above.
                                    cellBounds[day] = Rect(pos.x, pos.y, pos.x + size.width, pos.y + size.height)
                                },
                            code = shiftLabel,
                            isPointer = isPointer,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Header row that steps one month back or forward through `previous` and `next`; it only reports
 * the new month and stores nothing.
 */
@Composable
private fun MonthStepper(month: Month, onMonth: (Month) -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepArrow("‹") { onMonth(month.previous()) }
        Text(month.title(), color = colors.text, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, fontFamily = bodyFont,
        )
        StepArrow("›") { onMonth(month.next()) }
    }
}

@Composable
private fun StepArrow(symbol: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(symbol, color = colors.accent, fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Two private composables from the step screen: a small outlined chip whose colours
// follow its selected and enabled state, and a rounded back chip with a centred arrow.

@Composable
private fun SmallOutlined(label: String, on: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // A disabled chip gets no click handler at all, and its border and text drop to 0.45 alpha;
    // when `on` it fills with the accent colour.
    val c = LocalCalendarColors.current; val f = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(99.dp)
    val base = Modifier.clip(shape).background(if (on) c.accent else Color.Transparent)
        .border(1.5.dp, c.accent.copy(alpha = if (enabled) 1f else 0.45f), shape)
    val withClick = if (enabled) base.clickable(onClick = onClick) else base
    Box(modifier = withClick.padding(horizontal = 10.dp, vertical = 4.dp)) {
        Text(label, color = when { on -> c.onAccent; enabled -> c.accent; else -> c.accent.copy(alpha = 0.45f) }, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = f)
    }
}

/**
 * Square back button with no press indication, because `indication` is null.
 */
@Composable
internal fun RotaBackChip(onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)).background(c.surface2).border(1.dp, c.border, RoundedCornerShape(9.dp)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) { Text("←", color = c.muted, fontSize = 15.sp) }
}

/**
 * Splits minutes into whole hours and a remainder, e.g. 450 gives 7 and 30, so "7h 30m", while 120
 * gives "2h".
 */
private fun formatHours(minutes: Int): String {
    val h = minutes / 60
    val m = minutes % 60
    return if (m == 0) "${h}h" else "${h}h ${m}m"
}
