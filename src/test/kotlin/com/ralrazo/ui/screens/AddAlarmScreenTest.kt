/*
 * Checks the alert editor screen and the applyToAlerts merge it feeds. One test drives the
 * composed screen and merges the state it saves; the other builds an edit state in code and merges
 * it directly.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalenditeTheme
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.EventAlert
import com.ralrazo.models.NotificationTriggerType
import com.ralrazo.models.emptyAlertSet
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class AddAlarmScreenTest {
    @Test
    fun addingAnAlertFromTheListSavesItWithTheEventsAlerts() = runComposeUiTest {
        val kept = EventAlert(id = "kept", time = TimeWithDays(LocalTime(8, 0), -1))
        // State is hoisted into mutableStateOf and written back by the change callback, so each
        // click recomposes the screen with the new state. The save callback only records what it
        // receives.
        var state by mutableStateOf(
            AddAlertUiState(
                eventName = "Dentist",
                existingAlarms = emptyAlertSet().apply { add(kept) },
                screenMode = AlarmScreenMode.List,
            )
        )
        var saved: AddAlertUiState? = null
        setContent {
            CalenditeTheme(darkTheme = false) {
                AddAlarmScreen(state, { state = it }, { saved = it }, {})
            }
        }
        onNodeWithText("Add Alert").performClick()
        onNodeWithText("Before Start").performClick()
        // The offset field starts at 0m and takes its value as text with a unit suffix.
        onNodeWithText("0m").performTextReplacement("15m")
        onNodeWithText("Save").performClick()

        val result = assertNotNull(saved)
        // The saved state carries the existing alerts, and the merge adds the new alert beside the
        // kept one. That makes two in all, with the new one set 15 minutes before the start and
        // holding no clock time.
        val alerts = applyToAlerts(result, result.existingAlarms)
        assertEquals(2, alerts.size)
        val added = alerts.single { it.id != "kept" }
        assertEquals(NotificationTriggerType.BEFORE_EVENT, added.triggerType)
        assertEquals(Duration(minutes = 15), added.timeOffsetMinutes)
        assertNull(added.time)
    }

    @Test
    fun editingAnAlertReplacesItRatherThanAddingACopy() {
        val alert = EventAlert(id = "a", triggerType = NotificationTriggerType.AFTER_EVENT, timeOffsetMinutes = Duration(1))
        val alerts = emptyAlertSet().apply { add(alert) }
        // Switching the anchor to a set time and giving 06:30 on day 0 turns a relative
        // after-event alert into a fixed-time one. The merge must keep id a as the only alert and
        // clear its trigger type.
        val edited = alert.toUiState("Run", alerts, Duration(1), LocalTime(7, 0))
            .withAnchor(AlertAnchor.SetTime)
            .copy(exactTime = TimeWithDays(LocalTime(6, 30), 0))
        val result = applyToAlerts(edited, alerts).single()
        assertEquals("a", result.id)
        assertEquals(TimeWithDays(LocalTime(6, 30), 0), result.time)
        assertNull(result.triggerType)
    }
}
