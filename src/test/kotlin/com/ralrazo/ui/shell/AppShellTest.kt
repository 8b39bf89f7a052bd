package com.ralrazo.ui.shell

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class AppShellTest {

    private fun setUpState(): CalendarState =
        CalendarState(InMemoryEventRepository().apply { setupCompleted = true })

    @Test
    fun shellGoesFromTheCalendarToASettingsPageAndBack() = runComposeUiTest {
        val state = setUpState()
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        assertEquals(Tab.Calendar, state.currentTab)

        onNodeWithTag("nav.More").performClick()
        waitForIdle()
        assertEquals(Tab.More, state.currentTab)

        state.navigateTo(Tab.Licences)
        waitForIdle()
        onNodeWithText("Licences", substring = true).assertExists()
        // Under More, the More place stays the selected one.
        assertEquals(true, state.showsMore)

        onNodeWithTag("nav.Calendar").performClick()
        waitForIdle()
        assertEquals(Tab.Calendar, state.currentTab)
        assertEquals(false, state.showsMore)
    }

    @Test
    fun monthViewShowsAnEventAddedThroughTheState() = runComposeUiTest {
        val state = setUpState()
        state.calendarViewMode = CalendarViewMode.Month
        state.addEvent(
            id = "dentist",
            title = "Dentist visit",
            time = LocalTime(9, 30),
            date = state.today,
            duration = "1h",
            eventColour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT),
        )
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        waitUntil(timeoutMillis = 5_000) {
            onAllNodesWithText("Dentist", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
