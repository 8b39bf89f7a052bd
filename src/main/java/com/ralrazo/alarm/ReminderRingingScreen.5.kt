package com.ralrazo.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.ui.adaptive.clickable

// A picker row that lets the user choose between the available defer modes,
// highlighting the selected one.
@Composable
private fun DeferModePicker(mode: DeferMode, onModeChange: (DeferMode) -> Unit) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(99.dp))
            .background(c.surface2)
            .padding(3.dp),
    ) {
        // The list order sets the left-to-right order of the segments. Each segment gets weight
        // 1f, so the two split the row evenly.
        for (m in listOf(DeferMode.Duration, DeferMode.ExactTime)) {
            val selected = m == mode
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(99.dp))
                    .then(if (selected) Modifier.background(c.surface).border(1.5.dp, c.accent, RoundedCornerShape(99.dp)) else Modifier)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onModeChange(m) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = when (m) {
                        DeferMode.Duration -> "Duration"
                        DeferMode.ExactTime -> "Exact time"
                    },
                    color = if (selected) c.accent else c.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = rememberBodyFontFamily(),
                )
            }
        }
    }
}

@Composable
private fun DurationPicker(
    option: SnoozeOption,
    options: List<SnoozeOption>,
    onOptionChange: (SnoozeOption) -> Unit,
) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Options share the row width equally. Because maxLines is 1, long labels are cut off
        // instead of wrapping. An empty list gives an empty row. The highlight uses `==`, so if
        // `option` is not in `options`, nothing is marked selected.
        options.forEach { o ->
            val selected = o == option
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .then(if (selected) Modifier.background(c.surface).border(1.5.dp, c.accent, RoundedCornerShape(12.dp)) else Modifier.border(1.dp, c.rule, RoundedCornerShape(12.dp)))
                    .clickable { onOptionChange(o) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (o.default) "${o.label} ★" else o.label,
                    color = if (selected) c.accent else c.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = rememberBodyFontFamily(),
                    maxLines = 1,
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExactTimePicker(
    openExact: () -> Unit,
    cancelPicker: () -> Unit,
    timePickerState: TimePickerState,
    confirmExact: () -> Unit,
) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Pick a time",
            color = c.ink,
            fontSize = 13.sp,
            fontFamily = rememberBodyFontFamily(),
            modifier = Modifier.weight(1f),
        )
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(c.accentSoft)
                .clickable { openExact() }
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(
                text = "Choose time…",
                color = c.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = rememberBodyFontFamily(),
            )
        }
    }
    // Dismissing the dialog from outside or with back calls cancelPicker, the same as the Back
    // button.
    AlertDialog(
        onDismissRequest = cancelPicker,
        title = {
            Text(
                text = "Reminder time",
                color = c.ink,
                fontFamily = rememberBodyFontFamily(),
            )
        },
        text = {
            TimePicker(
                state = timePickerState,
                colors = TimePickerDefaults.colors(
                    clockDialColor = c.surface2,
                    selectorColor = c.accent,
                    containerColor = c.surface,
                    periodSelectorBorderColor = c.rule,
                    timeSelectorSelectedContainerColor = c.accentSoft,
                    periodSelectorSelectedContainerColor = c.accentSoft,
                    timeSelectorSelectedContentColor = c.accent,
                    periodSelectorSelectedContentColor = c.accent,
                    clockDialSelectedContentColor = c.onAccent,
                    clockDialUnselectedContentColor = c.ink,
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = confirmExact) { Text("Set reminder") }
        },
        dismissButton = {
            TextButton(onClick = cancelPicker) { Text("Back") }
        },
        containerColor = c.surface,
        titleContentColor = c.ink,
        textContentColor = c.ink,
    )

}
