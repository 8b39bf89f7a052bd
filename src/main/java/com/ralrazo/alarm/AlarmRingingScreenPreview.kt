package com.ralrazo.alarm

import androidx.compose.runtime.Composable

/**
 * Fixed sample values and no-op callbacks, so the screen renders without a real alarm.
 */
@Composable
private fun AlarmRingingScreenPreview() {
    AlarmRingingScreen(
        title = "Morning Run",
        subtitle = "Default Alarm",
        categoryLabel = "Fitness",
        alarmTime = "06:30",
        onTurnOff = {},
        onDefer = {},
        progress = 0.2f,
    )
}
