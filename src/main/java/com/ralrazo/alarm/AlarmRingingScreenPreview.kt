/*
 * Renders AlarmRingingScreen with fixed sample event details, plus stop and snooze callbacks that
 * do nothing.
 */
package com.ralrazo.alarm

import androidx.compose.runtime.Composable

@Composable
private fun AlarmRingingScreenPreview() {
    AlarmRingingScreen(
        eventTitle = "Morning Run",
        alarmName = "Default Alarm",
        category = "Fitness",
        startTimeLabel = "06:30",
        onStop = {},
        onSnooze = {},
    )
}
