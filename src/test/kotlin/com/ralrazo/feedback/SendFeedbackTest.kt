/*
 * Runs the whole app shell on the send-feedback tab and checks that an event chosen from the
 * calendar changes two texts: the picker's note and the report detail that mentions the event's
 * history. The feedback host and the calendar state, holding one event for today, are set up
 * before anything is composed.
 */
package com.ralrazo.feedback

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.shell.AppShell
import kotlinx.datetime.LocalTime
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class SendFeedbackTest {
    @Test
    fun anEventPickedFromTheCalendarJoinsTheReport() = runComposeUiTest {
        // The host is set before setContent, so the feedback screen uses the desktop host from its
        // first frame.
        Feedback.host = DesktopFeedbackHost()
        // The repository is marked as set up before CalendarState is built around it.
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        state.addEvent(
            id = "dentist", title = "Dentist", time = LocalTime(9, 0), date = state.today,
            eventColour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT),
        )
        state.navigateTo(Tab.SendFeedback)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }

        onNodeWithText("Choose An Event").performClick()
        // The title can match more than one node, so the last match is the one clicked.
        onAllNodesWithText("Dentist").onLast().performClick()
        waitForIdle()
        // Both texts are searched by substring, so the wording around them may change without
        // breaking the test.
        onNodeWithText("Its history is added to the report.", substring = true).assertExists()
        onNodeWithText("this event's history", substring = true).assertExists()
    }
}
