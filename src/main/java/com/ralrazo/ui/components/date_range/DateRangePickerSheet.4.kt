package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.components.calendar_preview.SharedCalendarHeader
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.calendarSwipeModifier
import com.ralrazo.ui.sheets.repeat.DisableSheetKeyboardResize

import kotlinx.datetime.LocalDate

// Single-date picker sheet content: month header and swipeable grid, the typed
// date field, a prompt line and the dismiss and confirm buttons.
@Composable
fun SingleDatePickerContent(
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    DisableSheetKeyboardResize()
    // remember has no key, so both states are seeded once from initialDate, and a later
    // initialDate passed in does not reset them.
    val picked = remember { mutableStateOf(initialDate) }
    val viewMonth = remember { mutableStateOf(Month(initialDate.monthNumber, initialDate.year)) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DateSheetGrabber()
        val month = viewMonth.value
        SharedCalendarHeader(
            colors = colors,
            month = month,
            onPrev = { viewMonth.value = viewMonth.value.previous() },
            onNext = { viewMonth.value = viewMonth.value.next() },
            modifier = Modifier.helpTopic("date.grid"),
        )
        // Swiping anywhere on the weekday header and grid pages months the same way as the header
        // arrows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .helpTopic("date.grid")
                .calendarSwipeModifier(
                    onPrev = { viewMonth.value = viewMonth.value.previous() },
                    onNext = { viewMonth.value = viewMonth.value.next() },
                ),
        ) {
            SharedCalendarWeekdayHeader(colors)
            RangeCalendarGrid(
                month = viewMonth.value,
                rangeStart = picked.value,
                rangeEnd = picked.value,
                today = today,
                accentColor = accent,
                colors = colors,
                onDayClick = { day -> onDaySelected(picked, day) },
                existingStart = if (initialDate != picked.value) initialDate else null,
            )
        }
        SegmentedDateField(
            label = "Date",
            value = picked.value,
            emphasized = true,
            accentColor = accent,
            colors = colors,
            onChange = { date -> onTypedDate(picked, viewMonth, date) },
            modifier = Modifier
                .fillMaxWidth()
                .helpTopic("date.typed"),
        )
        Text(
            text = singleDatePrompt(initialDate, picked.value),
            modifier = Modifier.fillMaxWidth(),
            color = colors.muted,
            fontSize = 11.5.sp,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .helpTopic("screen.date-sheet"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, colors.border),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = colors.muted,
                ),
            ) {
                outlinedButtonLabel(bodyFont)
            }
            Button(
                onClick = { onConfirm(picked.value) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) {
                confirmButtonLabel(accent, bodyFont)
            }
        }
    }
}
