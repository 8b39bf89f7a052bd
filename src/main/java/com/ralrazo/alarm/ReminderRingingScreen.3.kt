package com.ralrazo.alarm

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.ui.components.inputs.DayOffsetMode
import com.ralrazo.ui.components.inputs.EventTimePickerDialog

import kotlin.time.Instant

import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@Composable
fun ReminderDeferSheet(
    visible: Boolean,
    reminderTitle: String,
    now: Instant,
    onDismiss: () -> Unit,
    onConfirm: (Instant) -> Unit,
) {
    val colors = LocalCalendarColors.current
    // Each value is kept both as a State object and as a delegate, so the body and the picker
    // callback write the same state this function reads.
    val modeState = remember { mutableStateOf(DeferMode.Duration) }
    var mode by modeState
    val durationState = remember { mutableStateOf(Duration(1)) }
    var duration by durationState
    val exactTimeState = remember { mutableStateOf(LocalTime(0, 0, 0, 0)) }
    var exactTime by exactTimeState
    val dayOffsetState = remember { mutableIntStateOf(0) }
    var dayOffset by dayOffsetState
    val showPickerState = remember { mutableStateOf(false) }
    var showPicker by showPickerState

    // When the sheet opens, seed the exact time to the next whole hour, rolling into tomorrow at
    // the day boundary, and reset the mode and duration to their defaults.
    LaunchedEffect(visible) {
        // The effect reruns only when visible changes and resets only on opening, so closing keeps
        // the last choices until the next open.
        if (visible) {
            val localNow = now.toLocalDateTime(TimeZone.currentSystemDefault())
            // Worked example: at 23:15 this gives (23 + 1) % 24 = 0, so the time becomes 00:00 and
            // dayOffset becomes 1.
            val nextHour = (localNow.hour + 1) % 24
            mode = DeferMode.Duration
            duration = Duration(1)
            exactTime = LocalTime(nextHour, 0, 0, 0)
            dayOffset = if (nextHour == 0) 1 else 0
        }
    }

    // Recomputed on every recomposition from the caller's now, so target and isValid follow each
    // new now.
    val target = calculateTarget(now, mode, duration, exactTime, dayOffset)
    // Duration needs a positive span; ExactTime needs a target that lands after "now".
    val isValid = when (mode) {
        DeferMode.Duration -> duration.toTotalMinutes() > 0
        // With dayOffset 0, a time already passed today fails this check.
        DeferMode.ExactTime -> target > now
    }

    // Independent fade visibility so the sheet body slides up while the scrim fades.
    AnimatedVisibility(visible = visible, modifier = Modifier.fillMaxSize(), enter = fadeIn(tween(220)), exit = fadeOut(tween(220))) {
        deferSheetContent(onDismiss)
    }
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.fillMaxSize(),
        enter = slideInVertically(tween(320)) { deferSheetEnterOffset(it) },
        exit = slideOutVertically(tween(260)) { deferSheetExitOffset(it) },
    ) {
        deferSheetBody(colors, reminderTitle, target, isValid, modeState, showPickerState, durationState, exactTimeState, dayOffsetState, onDismiss, onConfirm)
    }

    // Shown outside both AnimatedVisibility blocks, so the picker is not part of the sheet's slide
    // or fade.
    if (showPicker) {
        EventTimePickerDialog(
            initialTime = exactTime,
            initialDayOffset = dayOffset,
            dayOffsetMode = DayOffsetMode.ALLOW_PLUS_DAYS,
            onDismiss = { showPicker = false },
            onConfirm = { result -> onPickerConfirm(exactTimeState, dayOffsetState, showPickerState, result) },
            minLength = Duration(minutes = 30),
        )
    }
}
