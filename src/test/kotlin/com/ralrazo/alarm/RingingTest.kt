/*
 * Drives the alarm and reminder ringing screens under the light theme, finding controls by their
 * visible texts and content descriptions. The alarm screen should report exactly one snooze and
 * one stop. The reminder screen should report completion, show its completion message, and defer
 * by about an hour through a remind-me-later sheet.
 */
package com.ralrazo.alarm

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalenditeTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

@OptIn(ExperimentalTestApi::class)
class RingingTest {
    @Test
    fun anAlarmSnoozesAndIsDismissedBySliding() = runComposeUiTest {
        var snoozed = 0
        var stopped = 0
        setContent {
            CalenditeTheme(darkTheme = false) {
                AlarmRingingScreen("Flight", "Leave for the airport", onStop = { stopped++ }, onSnooze = { snoozed++ })
            }
        }
        onNodeWithText("Snooze \u00B7 10 min").performClick()
        // The dismiss control is triggered through its semantic click action rather than a slide
        // gesture.
        onNodeWithContentDescription("Dismiss Alarm").performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
        // Both counters are compared as a pair, so a double call or a missing call of either one
        // fails.
        assertEquals(1 to 1, snoozed to stopped)
    }

    @Test
    fun aReminderIsDeferredFromItsSheetOrMarkedDoneWithAConfirmation() = runComposeUiTest {
        var deferredTo: Instant? = null
        var done = 0
        setContent {
            CalenditeTheme(darkTheme = false) {
                ReminderRingingScreen(
                    reminderTitle = "Take tablets",
                    completionMessage = "Marked complete.",
                    onComplete = { done++ },
                    onDefer = { deferredTo = it },
                )
            }
        }
        onNodeWithContentDescription("Mark Done").performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
        assertEquals(1, done)
        // The completion message must appear after marking done.
        onNodeWithText("Marked complete.").assertExists()

        val before = Clock.System.now()
        // The first click opens the sheet, and Remind Me inside it confirms the defer.
        onNodeWithText("Remind Me Later").performClick()
        onNodeWithText("Remind Me").performClick()
        val target = assertNotNull(deferredTo)
        // The defer target must land about an hour after the clock reading, and the failure
        // message shows the target.
        assertTrue(target - before in 59.minutes..61.minutes, "$target")
    }
}
