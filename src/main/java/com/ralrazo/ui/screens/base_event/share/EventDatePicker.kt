/*
 * Shows a modal dialog where the user picks one date of an event from a month grid they can page
 * through, or picks all of its dates at once. Theme colours and fonts come from composition
 * locals. The visible month is remembered state, and the grid is rebuilt from
 * buildCalendarGridCells each time the arrows change that month. A tap on a highlighted cell sends
 * its date through onPick, "Every Date" sends null, and Close only calls onDismiss. longDay
 * supplies the spoken label for each tappable cell, and Arrow draws the two paging buttons.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.models.units.Month
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.buildCalendarGridCells
import kotlinx.datetime.LocalDate

/**
 * Formats [date] as "Weekday Day Month", e.g. "Monday 3 March".
 */
fun longDay(date: LocalDate): String {
    // Enum names are upper case, so they are lowercased and then the first letter is capitalised
    // again; MONDAY becomes Monday and MARCH becomes March.
    val weekday = date.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }
    val month = date.month.name.lowercase().replaceFirstChar { it.uppercase() }
    return "$weekday ${date.day} $month"
}

/**
 * Dialog for picking one of an event's [dates]. Shows a month grid that
 * can be paged with the arrow buttons; the event's dates are highlighted
 * in [eventColour]. Tapping a highlighted date picks it ([onPick] a date);
 * "Every Date" picks the whole event ([onPick] null); "Close" dismisses
 * without picking.
 */
@Composable
fun EventDatePickerDialog(
    dates: List<LocalDate>,
    selected: LocalDate?,
    eventColour: Color,
    onPick: (LocalDate?) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Building a set makes the membership test done for every cell cheap, and keying remember on
    // dates rebuilds it only when a different list arrives.
    val datesSet = remember(dates) { dates.toSet() }
    // The starting month comes from the selected date, or else from the first event date. If dates
    // is empty and nothing is selected, the composable returns before calling Dialog, so nothing
    // is shown.
    val initial = selected ?: dates.firstOrNull() ?: return
    // Month takes a 1-based month number while ordinal is 0-based, so March (ordinal 2) becomes 3.
    // remember has no key, so a later change to selected does not move the shown month; only the
    // arrows do.
    var month by remember { mutableStateOf(Month(initial.month.ordinal + 1, initial.year)) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(340.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(colors.surface)
                .padding(16.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Changing month triggers recomposition, which redraws both the title and the grid
                // for the new month.
                Arrow("‹", "Previous month") { month = month.previous() }
                Text(
                    month.title(),
                    color = colors.text,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = LocalHeaderFontFamily.current,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                Arrow("›", "Next month") { month = month.next() }
            }
            Spacer(Modifier.height(6.dp))
            SharedCalendarWeekdayHeader(colors)
            // Cells are cut into week rows of seven, and a row made only of nulls is dropped so it
            // takes no space. Null cells inside kept rows still get an empty weighted Box, which
            // keeps the seven columns aligned.
            buildCalendarGridCells(month)
                .chunked(7)
                .filter { row -> row.any { it != null } }
                .forEach { row ->
                    Row(
                        modifier = Modifier.padding(bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { day ->
                            Box(
                                modifier = Modifier.weight(1f).aspectRatio(1f),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (day != null) {
                                    // day is a day-of-month number, and it is turned into a full
                                    // date using the month currently shown, not the month of
                                    // selected.
                                    val date = LocalDate(month.year, month.month, day)
                                    val isEventDate = date in datesSet
                                    // The selected date can only be highlighted while its month is
                                    // on screen. A selected date that is not in dates still gets
                                    // the solid fill but stays untappable, because clickable
                                    // depends only on isEventDate.
                                    val isSelected = date == selected
                                    val shape = RoundedCornerShape(8.dp)
                                    Box(
                                        modifier = Modifier
                                            .size(38.dp)
                                            .clip(shape)
                                            .then(
                                                when {
                                                    // Branch order matters: a selected event date gets
                                                    // the solid fill with no border, while other event
                                                    // dates get an 18% alpha tint with a 2dp border.
                                                    isSelected -> Modifier.background(eventColour)
                                                    isEventDate -> Modifier
                                                        .background(eventColour.copy(alpha = 0.18f))
                                                        .border(2.dp, eventColour, shape)
                                                    else -> Modifier
                                                }
                                            )
                                            .then(
                                                if (isEventDate) Modifier.clickable(
                                                    onClickLabel = "Show ${longDay(date)}",
                                                    role = Role.Button,
                                                ) { onPick(date) }
                                                else Modifier
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            day.toString(),
                                            color = when {
                                                // White text keeps the number readable on the solid
                                                // eventColour fill, and event dates that are not
                                                // selected use eventColour itself.
                                                isSelected -> Color.White
                                                isEventDate -> eventColour
                                                else -> colors.muted
                                            },
                                            fontSize = 13.sp,
                                            fontWeight = if (isEventDate) FontWeight.Bold else FontWeight.Normal,
                                            fontFamily = bodyFont,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Passing null tells the caller that the whole event was chosen rather than a
                // single date.
                TextButton(onClick = { onPick(null) }) {
                    Text(
                        "Every Date",
                        color = colors.accent,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFont,
                    )
                }
                // Close passes onDismiss straight through, so no onPick call is made.
                TextButton(onClick = onDismiss) {
                    Text("Close", color = colors.muted, fontFamily = bodyFont)
                }
            }
        }
    }
}

/**
 * Draws a 36dp square tap target holding the arrow glyph. label is used both as the click action
 * label and, through a11yLabel, for screen readers, because the glyph alone says nothing useful
 * when spoken.
 */
@Composable
private fun Arrow(symbol: String, label: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .a11yLabel(label),
        contentAlignment = Alignment.Center,
    ) {
        Text(symbol, color = colors.accent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}
