/*
 * Draws one month of a shift rota as a grid of day cells, with coloured dots for the shifts on
 * each day, and reports day taps through onToggle. RotaGrid maps each shift id to its theme
 * colour, then lays out a hint, a month stepper, a weekday header and the week rows from
 * weeksOf(month). Each day becomes a PaintedDayCell. The grid keeps no state of its own, so a tap
 * or a month step only shows once the caller passes back new owners or a new month.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventSeries
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.rememberCalendarToday

import kotlinx.datetime.LocalDate

/**
 * With byDay set, every cell is drawn solid, shows its shift codes and may carry the pointer mark,
 * and the selected shift is not ringed.
 */
@Composable
fun RotaGrid(shifts: List<EventSeries>, owners: Map<LocalDate, List<String>>, selectedShiftId: String?, month: Month, onToggle: (LocalDate) -> Unit, onMonth: (Month) -> Unit, onSeeDetail: (() -> Unit)? = null, erasing: Boolean = false, hint: (@Composable () -> Unit)? = null, byDay: Boolean = false, pointer: LocalDate? = null, codeOf: (String) -> String = remember { { "" } }, below: (@Composable () -> Unit)? = null) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val today = rememberCalendarToday()
    val theme = LocalCalendarThemeMode.current
    val painter = shifts.firstOrNull { it.id == selectedShiftId }
    // Only ids of the given shifts get a colour, so ids in owners with no matching shift draw no
    // dot.
    val shiftColour = shifts.associate { it.id to it.eventColour.colourForTheme(theme).asComposeColor() }
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        if (hint != null) hint()
        else {
            // Erasing takes priority over a selected shift in the hint, and the last text shows
            // when no shift id matches selectedShiftId.
            val hintText = if (erasing) "Tap a day to take everything off it. Pick a shift to paint again." else if (painter != null) "Tap a day to put ${painter.title} on it." else "Add a shift first, then tap the days it is on."
            Text(hintText, color = colors.muted, fontSize = 12.sp, fontFamily = body, modifier = Modifier.padding(bottom = 10.dp))
        }
        RotaMonthStepper(month, onMonth)
        SharedCalendarWeekdayHeader(colors)
        for (row in weeksOf(month)) Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (day in row) {
                // Null entries pad the week before the first day or after the last; an empty
                // square Box with the same weight keeps the columns lined up.
                if (day == null) { Box(Modifier.weight(1f).aspectRatio(1f)); continue }
                val date = LocalDate(month.year, month.month, day)
                val ids = owners[date].orEmpty()
                val dots = ids.mapNotNull { shiftColour[it] }
                // The selected shift is ringed only while painting shifts.
                val mine = ids.filter { it in shiftColour }.indexOf(selectedShiftId).takeIf { it >= 0 && !erasing && !byDay }
                // The ring index is found among the coloured ids, so it lines up with dots. For
                // example, with ids [a, x, b], x unknown and b selected, dots are [a, b] and the
                // index is 1. Taps do nothing unless byDay, erasing or a shift is selected. In
                // byDay the non-blank codes are joined, so codes "E", "" and "N" give "E/N".
                PaintedDayCell(
                    day = day,
                    colours = dots,
                    selectedIndex = mine,
                    isToday = date == today,
                    onTap = remember(byDay, selectedShiftId, erasing, onToggle, date) {
                        { if (byDay || selectedShiftId != null || erasing) onToggle(date) }
                    },
                    code = (if (byDay) ids.map(codeOf).filter { it.isNotBlank() }.joinToString("/") else null),
                    solid = byDay,
                    isPointer = (byDay && date == pointer),
                )
            }
        }
        // Optional content supplied by the caller, placed after the week rows and before the
        // detail link.
        below?.invoke()
        // The link is shown only when onSeeDetail is given.
        onSeeDetail?.let {
            Text("See detailed view", color = colors.accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = body,
                modifier = Modifier.padding(top = 8.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = it).padding(horizontal = 6.dp, vertical = 4.dp))
        }
    }
}

/**
 * Steps the month back or forward through onMonth and shows its title.
 */
@Composable
private fun RotaMonthStepper(month: Month, onMonth: (Month) -> Unit) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Keyed on month so that the remembered lambda steps from the month now shown, not from a
        // stale one.
        StepArrow("\u2039", remember(onMonth, month) { { onMonth(month.previous()) } })
        Text(month.title(), color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = body)
        StepArrow("\u203a", remember(onMonth, month) { { onMonth(month.next()) } })
    }
}

/**
 * Draws a tappable arrow glyph, clipped to rounded corners so the click ripple matches the shape.
 */
@Composable
private fun StepArrow(symbol: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    Box(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 4.dp)) {
        Text(symbol, color = colors.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
