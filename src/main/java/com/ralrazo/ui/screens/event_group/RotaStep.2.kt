package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.units.Month
import com.ralrazo.ui.colours.asComposeColor
import kotlinx.datetime.LocalDate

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
    val cellBounds = remember { mutableStateMapOf<Int, Rect>() }
    // Days already reported during the current drag, so each one fires only once.
    val dragged = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val theme = LocalCalendarThemeMode.current
    val seedColour = wizard.seeds.associate { it.id to it.colour.colourForTheme(theme).asComposeColor() }
    val codes = wizard.seeds.associate { it.id to it.code }
    Column(
        modifier = Modifier.fillMaxWidth().pointerInput(month, wizard.rotaSelectedId, wizard.allowManyPerDay, wizard.erasing, byDay) {
            if (byDay) return@pointerInput
            detectHorizontalDragGestures(
                onDragStart = { dragged.value = emptySet() },
                onDragEnd = { dragged.value = emptySet() },
                onDragCancel = { dragged.value = emptySet() },
                onHorizontalDrag = { change, _ ->
                    val hit = cellBounds.entries.firstOrNull { it.value.contains(change.position) }?.key
                    if (hit != null && hit !in dragged.value) {
                        // The day is recorded before it is reported, so crossing the same cell
                        // again in one drag does nothing. The set is cleared at drag start, end
                        // and cancel.
                        dragged.value = dragged.value + hit
                        onDragOver(LocalDate(month.year, month.month, hit))
                    }
                },
            )
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        weeksOf(month).forEach { week ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                week.forEach { day ->
                    if (day == null) {
                        // A null day is a blank square with the same weight, so the weekday
                        // columns stay aligned.
                        Box(modifier = Modifier.weight(1f).aspectRatio(1f))
                    } else {
                        val date = LocalDate(month.year, month.month, day)
                        val owners = rota[date].orEmpty()
                        // Owners with no matching seed get no colour, so this list can be shorter
                        // than owners.
                        val colours = owners.mapNotNull { seedColour[it] }
                        // Index of the selected seed among this day's owners. It is null when that
                        // seed does not own the day, or while erasing or in by-day mode.
                        val myColourIdx = owners.indexOf(wizard.rotaSelectedId).takeIf { it >= 0 && !wizard.erasing && !byDay }
                        val isToday = date == today
                        // Non-blank codes of the owners, joined in owner order, e.g. "A/N". Owners
                        // with no code or a blank one are left out.
                        val shiftLabel = if (byDay) owners.mapNotNull { codes[it]?.takeIf(String::isNotBlank) }.joinToString("/") else null
                        val isPointer = byDay && date == wizard.rotaPointer
                        PaintedDayCell(
                            day = day,
                            colours = colours,
                            myColourIdx = myColourIdx,
                            isToday = isToday,
                            compact = byDay,
                            onClick = { onTap(date) },
                            modifier = Modifier
                                .onGloballyPositioned { coords ->
                                    val pos = coords.positionInParent()
                                    val size = coords.size
                                    // Keyed by day of the month, which is the value drag
                                    // hit-testing returns.
                                    cellBounds[day] = Rect(pos.x, pos.y, pos.x + size.width, pos.y + size.height)
                                },
                            shiftLabel = shiftLabel,
                            isPointer = isPointer,
                        )
                    }
                }
            }
        }
    }
}
