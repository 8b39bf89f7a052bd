package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.clickable
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * The body of [CalendarPreviewModal]: the shown month with its highlighted dates, and the
 * confirm button. In input mode a tap on a day toggles it in [userSelectedDates]: a highlighted
 * day is struck out (an exclusion), any other day is added. "Save" hands
 * [onConfirmWithOverrides] one [DateOverride] per toggled day; in view mode "I understand" calls
 * [onConfirm]. Month moves go through [onPreviewMonthChanged]; nothing is kept here.
 */
@Composable
fun DateSelectionSheet(
    previewMonth: Month,
    highlights: List<CalendarHighlight>,
    isInputMode: Boolean,
    colors: CalendarColors,
    today: LocalDate,
    userSelectedDates: Set<LocalDate>,
    prevHighlightMap: Map<LocalDate, List<CalendarHighlight>>,
    currHighlightMap: Map<LocalDate, List<CalendarHighlight>>,
    nextHighlightMap: Map<LocalDate, List<CalendarHighlight>>,
    eventColour: Color,
    anchorDate: LocalDate,
    highlightWindows: Map<CalendarHighlight, HighlightWindow>,
    onPreviewMonthChanged: (Month) -> Unit,
    onDatesChanged: (Set<LocalDate>) -> Unit,
    onWindowsChanged: (Map<CalendarHighlight, HighlightWindow>) -> Unit,
    onDismiss: () -> Unit,
    onConfirmWithOverrides: ((List<DateOverride>) -> Unit)?,
    onConfirm: () -> Unit,
) {
    // Every highlighted date the three windows know, so a toggled day reads the same on any page.
    val highlighted = prevHighlightMap.keys + currHighlightMap.keys + nextHighlightMap.keys
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            MonthStep("‹", "previous_month") { onPreviewMonthChanged(previewMonth.previous()) }
            Text(
                previewMonth.title(),
                modifier = Modifier.weight(1f),
                color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            MonthStep("›", "next_month") { onPreviewMonthChanged(previewMonth.next()) }
        }
        Row(Modifier.fillMaxWidth()) {
            listOf("M", "T", "W", "T", "F", "S", "S").forEach {
                Text(it, Modifier.weight(1f), color = colors.muted, fontSize = 11.sp, textAlign = TextAlign.Center)
            }
        }
        // Weeks start on Monday; leading blanks fill the days before the 1st.
        val lead = previewMonth.firstDay().dayOfWeek.ordinal - DayOfWeek.MONDAY.ordinal
        val cells: List<LocalDate?> = List(lead) { null } + previewMonth.days()
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                (0 until 7).forEach { i ->
                    val date = week.getOrNull(i)
                    Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp), contentAlignment = Alignment.Center) {
                        if (date != null) {
                            DayCell(
                                date = date,
                                colors = colors,
                                isToday = date == today,
                                isHighlighted = date in highlighted,
                                isToggled = date in userSelectedDates,
                                eventColour = eventColour,
                                onTap = if (isInputMode) {
                                    { onDatesChanged(if (date in userSelectedDates) userSelectedDates - date else userSelectedDates + date) }
                                } else null,
                            )
                        }
                    }
                }
            }
        }
        if (isInputMode) {
            Text("Tap a day to add it or take it off.", color = colors.muted, fontSize = 12.sp)
            if (userSelectedDates.isNotEmpty()) {
                Text(
                    if (userSelectedDates.size == 1) "1 Date Selected" else "${userSelectedDates.size} Dates Selected",
                    color = colors.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        val confirm = onConfirmWithOverrides
        Box(
            Modifier
                .fillMaxWidth()
                .background(colors.accent, RoundedCornerShape(12.dp))
                .clickable {
                    if (confirm != null) {
                        confirm(userSelectedDates.sorted().map { DateOverride(it, isExclusion = it in highlighted) })
                    } else {
                        onConfirm()
                    }
                }
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (confirm != null) "Save" else "I understand", color = colors.onAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun MonthStep(symbol: String, tag: String, onClick: () -> Unit) {
    Box(Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 4.dp).testTag(tag)) {
        Text(symbol, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * One day: a disc in [eventColour] when highlighted, outlined when it is today. A toggled
 * highlighted day shows the red ✕ of a cancelled occurrence; a toggled plain day shows an added
 * disc in the accent.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    colors: CalendarColors,
    isToday: Boolean,
    isHighlighted: Boolean,
    isToggled: Boolean,
    eventColour: Color,
    onTap: (() -> Unit)?,
) {
    val fill = when {
        isHighlighted && !isToggled -> eventColour
        !isHighlighted && isToggled -> colors.accent
        else -> Color.Transparent
    }
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(fill, CircleShape)
            .border(1.5.dp, if (isToday) colors.text else Color.Transparent, CircleShape)
            .then(if (onTap != null) Modifier.clickable(onClick = onTap) else Modifier)
            .testTag("day_$date"),
        contentAlignment = Alignment.Center,
    ) {
        if (isHighlighted && isToggled) {
            Text("✕", color = colors.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        } else {
            Text(
                "${date.day}",
                color = if (fill == Color.Transparent) colors.text else colors.onAccent,
                fontSize = 13.sp,
            )
        }
    }
}
