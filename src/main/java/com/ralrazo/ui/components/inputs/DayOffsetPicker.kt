/*
 * Provides a stepper that picks a whole-day offset, plus the pure clamping helpers it relies on.
 * DayOffsetPicker first clamps the incoming offset, then gets each neighbouring value by clamping
 * the offset minus or plus one, and enables a button only when its neighbour differs from the
 * current value. Clamping applies two limits in turn: the sign restriction of the DayOffsetMode,
 * then, when a maximum is given, a range built from that maximum. The picker keeps no state of its
 * own; it shows the clamped value and reports the chosen neighbour through onDayOffsetChange.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.ui.adaptive.handCursor

/**
 * Emits a label, a spacer and the button row as sibling nodes in the caller's layout, so the
 * caller's container decides how they stack; modifier only reaches the Row.
 */
@Composable
fun DayOffsetPicker(
    dayOffset: Int,
    maxDayOffset: Int? = null,
    dayOffsetMode: DayOffsetMode = DayOffsetMode.ALLOW_BOTH_DAYS,
    onDayOffsetChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    leastDayOffset: Int = Int.MIN_VALUE,
) {
    val clampedDayOffset = clampDayOffset(
        dayOffset = dayOffset,
        dayOffsetMode = dayOffsetMode,
        maxDayOffset = maxDayOffset,
    )
    // leastDayOffset only limits the minus button, not the shown value or the plus button; with
    // offset 0 and leastDayOffset 0 the lower value stays 0, so the minus button is disabled.
    val lowerDayOffset = decreaseDayOffset(
        dayOffset = clampedDayOffset,
        dayOffsetMode = dayOffsetMode,
        maxDayOffset = maxDayOffset,
    ).coerceAtLeast(leastDayOffset)
    val higherDayOffset = increaseDayOffset(
        dayOffset = clampedDayOffset,
        dayOffsetMode = dayOffsetMode,
        maxDayOffset = maxDayOffset,
    )
    // A limit shows up as a neighbour equal to the current value. In ALLOW_PLUS_DAYS at 0, the
    // decrease yields -1, which clamps back to 0, so canGoLower is false.
    val canGoLower = lowerDayOffset != clampedDayOffset
    val canGoHigher = higherDayOffset != clampedDayOffset
    val calendarColors = localCalendarColors.current
    val bodyFont = localBodyFontFamily.current
    // The border is passed in explicitly, so the disabled look has to be applied by hand here with
    // 40% alpha.
    val pickerBorder = if (canGoLower) calendarColors.border else calendarColors.border.copy(alpha = 0.4f)
    val nextPickerBorder = if (canGoHigher) calendarColors.border else calendarColors.border.copy(alpha = 0.4f)
    val buttonColors = IconButtonDefaults.outlinedIconButtonColors(
        contentColor = calendarColors.text,
        disabledContentColor = calendarColors.muted.copy(alpha = 0.4f),
    )

    Text(
        text = "DAY OFFSET",
        color = calendarColors.muted,
        fontFamily = bodyFont,
        style = MaterialTheme.typography.labelSmall,
    )

    Spacer(Modifier.height(8.dp))

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedIconButton(
            onClick = { onDayOffsetChange(lowerDayOffset) },
            modifier = Modifier.handCursor(enabled = canGoLower),
            enabled = canGoLower,
            colors = buttonColors,
            border = BorderStroke(1.dp, pickerBorder),
        ) {
            Icon(
                imageVector = Icons.Rounded.Remove,
                contentDescription = null,
            )
        }

        // Negative values need no added sign because interpolation already prints it, e.g. -3
        // shows as "-3 days".
        val selectedDayText = when {
            clampedDayOffset == 0 -> "Same day"
            clampedDayOffset == 1 -> "+1 day"
            clampedDayOffset == -1 -> "-1 day"
            clampedDayOffset > 0 -> "+$clampedDayOffset days"
            else -> "$clampedDayOffset days"
        }
        Text(
            text = selectedDayText,
            color = calendarColors.text,
            fontFamily = bodyFont,
            style = MaterialTheme.typography.titleMedium,
        )

        OutlinedIconButton(
            onClick = { onDayOffsetChange(higherDayOffset) },
            modifier = Modifier.handCursor(enabled = canGoHigher),
            enabled = canGoHigher,
            colors = buttonColors,
            border = BorderStroke(1.dp, nextPickerBorder),
        ) {
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = null,
            )
        }
    }
}

/**
 * The sign limit is applied first, then the range limit. Example: ALLOW_BOTH_DAYS, maxDayOffset 3
 * and offset 5 gives 3, and offset -7 gives -3. With a null maximum only the mode limit applies.
 */
fun clampDayOffset(
    dayOffset: Int,
    dayOffsetMode: DayOffsetMode,
    maxDayOffset: Int?,
): Int {
    val modeClampedDayOffset = clampToDayOffsetMode(
        dayOffset = dayOffset,
        dayOffsetMode = dayOffsetMode,
    )
    if (maxDayOffset != null) {
        // A negative maximum becomes 0, which keeps the minimum no greater than the maximum as
        // coerceIn requires; the offset is then pinned to 0.
        val maxAbsoluteValue = maxDayOffset.coerceAtLeast(0)
        return modeClampedDayOffset.coerceIn(
            minimumValue = minimumDayOffset(dayOffsetMode, maxAbsoluteValue),
            maximumValue = maximumDayOffset(dayOffsetMode, maxAbsoluteValue),
        )
    }
    return modeClampedDayOffset
}

/**
 * This reuses clampDayOffset, so at a limit it returns the input unchanged, and the picker reads
 * that as "cannot go lower".
 */
fun decreaseDayOffset(
    dayOffset: Int,
    dayOffsetMode: DayOffsetMode,
    maxDayOffset: Int?,
): Int {
    return clampDayOffset(
        dayOffset = dayOffset - 1,
        dayOffsetMode = dayOffsetMode,
        maxDayOffset = maxDayOffset,
    )
}

fun increaseDayOffset(
    dayOffset: Int,
    dayOffsetMode: DayOffsetMode,
    maxDayOffset: Int?,
): Int {
    return clampDayOffset(
        dayOffset = dayOffset + 1,
        dayOffsetMode = dayOffsetMode,
        maxDayOffset = maxDayOffset,
    )
}

/**
 * Forces the offset's sign to fit the mode; DONT_ALLOW_DAYS collapses every input to 0.
 */
private fun clampToDayOffsetMode(
    dayOffset: Int,
    dayOffsetMode: DayOffsetMode,
): Int {
    return when (dayOffsetMode) {
        DayOffsetMode.ALLOW_PLUS_DAYS -> dayOffset.coerceAtLeast(0)
        DayOffsetMode.ALLOW_MINUS_DAYS -> dayOffset.coerceAtMost(0)
        DayOffsetMode.ALLOW_BOTH_DAYS -> dayOffset
        DayOffsetMode.DONT_ALLOW_DAYS -> 0
    }
}

/**
 * The lower bound is -max for modes that allow minus days and 0 otherwise, so with a non-negative
 * max it never exceeds maximumDayOffset.
 */
private fun minimumDayOffset(
    dayOffsetMode: DayOffsetMode,
    maxDayOffset: Int,
): Int {
    return when (dayOffsetMode) {
        DayOffsetMode.ALLOW_PLUS_DAYS -> 0
        DayOffsetMode.ALLOW_MINUS_DAYS -> -maxDayOffset
        DayOffsetMode.ALLOW_BOTH_DAYS -> -maxDayOffset
        DayOffsetMode.DONT_ALLOW_DAYS -> 0
    }
}

private fun maximumDayOffset(
    dayOffsetMode: DayOffsetMode,
    maxDayOffset: Int,
): Int {
    return when (dayOffsetMode) {
        DayOffsetMode.ALLOW_PLUS_DAYS -> maxDayOffset
        DayOffsetMode.ALLOW_MINUS_DAYS -> 0
        DayOffsetMode.ALLOW_BOTH_DAYS -> maxDayOffset
        DayOffsetMode.DONT_ALLOW_DAYS -> 0
    }
}
