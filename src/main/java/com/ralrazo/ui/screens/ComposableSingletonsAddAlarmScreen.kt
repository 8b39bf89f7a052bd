/*
 * Holds three composable lambdas as single shared instances, each created once when the object is
 * first used and exposed through @JvmField as a plain static field with no getter. Two of them
 * render AddAlarmScreen from fixed sample states: one in list mode, and one with a trigger
 * relative to the event.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.data_classes.Duration
import com.ralrazo.localBodyFontFamily
import kotlinx.datetime.LocalTime

internal object ComposableSingletonsAddAlarmScreen {

    @JvmField
    val alertListPreview: @Composable () -> Unit = @Composable {
        val fakeState = AddAlertUiState(eventName = "Morning Run", screenMode = AlarmScreenMode.List)
        AddAlarmScreen(fakeState, {}, {}, {})
    }
    @JvmField
    val relativeTriggerPreview: @Composable () -> Unit = @Composable {
        // The sample places a 10-minute relative duration against an event that starts at 07:00
        // and lasts one hour.
        val fakeState = AddAlertUiState(
            eventName = "Morning Run",
            triggerMode = TriggerMode.RelativeToEvent,
            relativeDuration = Duration(minutes = 10),
            eventStartTime = LocalTime(hour = 7, minute = 0),
            eventDuration = Duration(hours = 1),
        )
        AddAlarmScreen(fakeState, {}, {}, {})
    }
    @JvmField
    val deleteAlertLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
        text = "Delete Alert",
        fontSize = 14.sp,
        fontFamily = localBodyFontFamily.current,
        fontWeight = FontWeight.Bold
    )
    }
}
