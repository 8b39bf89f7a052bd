package com.ralrazo.alarm

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.ui.adaptive.clickable
import kotlinx.datetime.LocalTime

// This part of the file holds the small helpers used by the reminder defer sheet:
// reads and writes for its remembered state, the selection callbacks, and the
// full-screen dimmed scrim that dismisses the sheet when tapped.

private fun onDeferModeSelected(
    modeState: MutableState<DeferMode>,
    showExactTimePickerState: MutableState<Boolean>,
    selected: DeferMode,
) {
    modeState.value = selected
    // Only ExactTime opens the picker; choosing another mode leaves the picker flag as it was.
    if (selected == DeferMode.ExactTime) {
        showExactTimePickerState.value = true
    }
}

private fun onDurationSelected(
    selectedDurationState: MutableState<Duration>,
    duration: Duration,
) {
    selectedDurationState.value = duration
}

private fun onExactTimeSelected(
    exactTimeState: MutableState<LocalTime>,
    dayOffsetState: MutableIntState,
    showExactTimePickerState: MutableState<Boolean>,
    selected: TimeWithDays,
) {
    // Time and day offset come from one selection, so they always change together.
    exactTimeState.value = selected.time
    dayOffsetState.intValue = selected.daysOffset
    showExactTimePickerState.value = false
}

/**
 * Callable only inside an AnimatedVisibility content scope.
 */
@Composable
private fun AnimatedVisibilityScope.ReminderDeferSheetScrim(
    onDismiss: () -> Unit,
) {
    // Tapping anywhere on the dimmed area calls onDismiss; indication is null so no ripple shows,
    // and the interaction source is remembered so recomposition keeps the same one.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
    )
}
