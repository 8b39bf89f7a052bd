/*
 * Shows a sync window as two tappable time boxes and lets the user change either end through a
 * time picker dialog. SyncHoursBoxes keeps one piece of state: which end is being picked. Tapping
 * a box sets it, which highlights that box and opens SyncHourPicker. The picker turns that end's
 * minute count into a LocalTime, then turns the chosen time back into minutes and builds a new
 * SyncHours, which it passes to onChange before the state is cleared. The caller owns the hours
 * value, so the boxes show a new time only once it is passed back in.
 */
package com.ralrazo.ui.screens.backgroundsync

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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.background.SyncHandle
import com.ralrazo.background.SyncHours
import com.ralrazo.background.clockLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.inputs.EventTimePickerDialog

import kotlinx.datetime.LocalTime

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * When disabled, the row fades to 0.38 alpha and each box gets a null onClick, so taps do nothing.
 */
@Composable
fun SyncHoursBoxes(
    hours: SyncHours,
    enabled: Boolean,
    onChange: (SyncHours) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Which end's picker is open (null = closed); also marks that end's box as
    // the one being edited.
    var picking by remember { mutableStateOf<SyncHandle?>(null) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.38f),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Boxes follow the declaration order of SyncHandle entries and each has weight 1f, so they
        // share the width equally. Any entry other than From is labelled UNTIL.
        SyncHandle.entries.forEach { end ->
            SyncHourBox(
                label = if (end == SyncHandle.From) "FROM" else "UNTIL",
                time = clockLabel(end.minuteIn(hours)),
                picking = picking == end,
                onClick = if (enabled) ({ picking = end }) else null,
                modifier = Modifier.weight(1f),
            )
        }
    }

    // The dialog sits outside the Row and is composed only while an end is selected. Both
    // confirming and dismissing reset picking to null, which closes it and removes the highlight.
    picking?.let { end ->
        SyncHourPicker(
            end = end,
            hours = hours,
            onPicked = { picked ->
                onChange(picked)
                picking = null
            },
            onDismiss = { picking = null },
        )
    }
}

// The app's clock dialog for one end of the range: it starts at that end's
// current time and writes only the chosen time back to that end.
@Composable
private fun SyncHourPicker(
    end: SyncHandle,
    hours: SyncHours,
    onPicked: (SyncHours) -> Unit,
    onDismiss: () -> Unit,
) {
    val minute = end.minuteIn(hours)
    // A minute count of 1290 opens the dialog at 21:30. The % 24 keeps the hour at 0–23, so 1440
    // opens at 00:00.
    val start = LocalTime(hour = (minute / 60) % 24, minute = minute % 60)

    EventTimePickerDialog(
        initialTime = start,
        onDismissRequest = onDismiss,
        onTimeSelected = { picked ->
            val pickedMinute = picked.time.hour * 60 + picked.time.minute
            onPicked(
                if (end == SyncHandle.From) hours.startingAt(pickedMinute)
                else hours.endingAt(pickedMinute),
            )
        },
    )
}

// One of the two boxes: a small label over the time, both pushed to the top, with
// a rounded frame. Tapping anywhere in the box opens that end's picker; the box
// the picker is editing gets a thicker accent frame.
@Composable
private fun SyncHourBox(
    label: String,
    time: String,
    picking: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // The clip, the background and both borders use this one shape, so the fill, frame and ripple
    // all follow the same 12dp corners.
    val shape = RoundedCornerShape(12.dp)
    // A 2dp accent border marks the box being edited; otherwise it gets a 1dp border colour.
    val frame = if (picking) {
        Modifier.border(2.dp, colors.accent, shape)
    } else {
        Modifier.border(1.dp, colors.border, shape)
    }
    // Announced as a button so a screen reader says what it does.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .clip(shape)
            .background(colors.surface)
            .then(frame)
            .clickable(
                enabled = onClick != null,
                onClickLabel = "Change",
                role = Role.Button,
                onClick = { onClick?.invoke() },
            )
            .padding(start = 15.dp, top = 9.dp, end = 15.dp, bottom = 8.dp),
    ) {
        // This is the small muted label above the time.
        Text(
            text = label,
            color = colors.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = font,
            letterSpacing = 0.9.sp,
            lineHeight = 16.sp,
        )
        // This is the time text, drawn in the larger main text colour.
        Text(
            text = time,
            color = colors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = font,
            lineHeight = 26.sp,
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun SyncHoursBoxes_Preview() {
    // The boxes read LocalCalendarColors, so the preview supplies the light sand palette.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // Runs from 21 * 60 = 1260 until 60, a window that crosses midnight.
        SyncHoursBoxes(hours = SyncHours(from = 21 * 60, until = 1 * 60), enabled = true, onChange = {})
    }
}
