/*
 * Compose UI tests that drive AppShell through CalendarState. Starting a new event goes through a
 * tag step whose Continue leads to the form on the NewEvent tab, and Create Event or Save Changes
 * writes to an InMemoryEventRepository that the tests then read back. The tests cover making an
 * event, keeping a saved colour, where Cancel returns to, tag defaults filling the form, and the
 * sheet shown when two events' rules refer to each other.
 */
package com.ralrazo.ui.new_event

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.TagDefaults
import com.ralrazo.models.time
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.shell.AppShell
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.LocalTime

@OptIn(ExperimentalTestApi::class)
class NewEventFlowTest {
    /**
     * A fresh state for each test over a repository with setupCompleted set, so no events carry
     * over between tests.
     */
    private fun newState() = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })

    @Test
    fun createsAnEventThroughTheTagStepAndTheForm() = runComposeUiTest {
        val state = newState()
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.startNewEvent(state.today)
        waitForIdle()
        onNodeWithText("Continue").performClick()
        waitForIdle()
        assertEquals(Tab.NewEvent, state.currentTab)
        // The first text field of the form is the title.
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Dentist")
        // Buttons below the fold are scrolled into view before clicking.
        onNodeWithText("Create Event").performScrollTo().performClick()
        waitForIdle()
        assertEquals(listOf("Dentist"), state.repository.getAllRawEvents().map { it.title })
    }

    /**
     * Colour picked in the light theme, given to every event the shell helper adds.
     */
    private val green = ColourLightDark(Colour(0x2E, 0x7D, 0x52), ThemeColourTransformer.Theme.LIGHT)

    /** [state] holding the events of [rules] (title to rule) today at 09:00, in the shell. */
    private fun ComposeUiTest.shell(state: CalendarState, vararg rules: Pair<String, String>) {
        // Each event gets its lower-cased title as id, today at 09:00, one hour, the green colour
        // and its rule.
        rules.forEach { (title, rule) ->
            state.addEvent(id = title.lowercase(), title = title, time = LocalTime(9, 0), date = state.today, duration = "1h", eventColour = green, dslRule = rule)
        }
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        waitForIdle()
    }

    @Test
    fun aSavedEventsColourIsKeptWhenSavedFromTheEditorUntouched() = runComposeUiTest {
        val state = newState()
        shell(state, "Swim" to "")
        state.startEditingEvent(state.findRawEvent("swim")!!)
        waitForIdle()
        onNodeWithText("Save Changes").performScrollTo().performClick()
        waitForIdle()
        // Saving without touching the form keeps green's light colour.
        assertEquals(green.lightColour, state.findRawEvent("swim")!!.eventColour.lightColour)
    }

    @Test
    fun cancelGoesBackToTheCalendarAfterAnEventPageWasLeft() = runComposeUiTest {
        val state = newState()
        shell(state, "Swim" to "")
        // The test opens an event page and goes back to the calendar before starting a new event.
        // Cancel must then return to Calendar, not to the event page.
        state.openEventDetail(state.findRawEvent("swim")!!, state.today)
        state.navigateTo(Tab.Calendar)
        state.startNewEvent(state.today)
        waitForIdle()
        onNodeWithText("Continue").performClick()
        waitForIdle()
        onNodeWithText("Cancel").performScrollTo().performClick()
        waitForIdle()
        assertEquals(Tab.Calendar, state.currentTab)
    }

    @Test
    fun theTagPickedAtTheTagStepBringsItsDefaultsToTheForm() = runComposeUiTest {
        val state = newState()
        val gym = state.addTag("Gym", Colour(90, 90, 160), ThemeColourTransformer.Theme.LIGHT)
        val place = Location("1 Fit Street", 51.5, -0.1)
        // Gym's defaults: start at 18:00, last 90 minutes, and a place.
        state.upsertTag(gym.copy(defaults = TagDefaults(defaultStartTime = LocalTime(18, 0), defaultDuration = Duration(minutes = 90), defaultLocation = place)))
        shell(state)
        state.startNewEvent(state.today)
        waitForIdle()
        // Picking the tag at the tag step carries its defaults into the form, and the saved event
        // holds them.
        onNodeWithText("Gym").performClick()
        onNodeWithText("Continue").performScrollTo().performClick()
        waitForIdle()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Weights")
        onNodeWithText("Create Event").performScrollTo().performClick()
        waitForIdle()
        val saved = state.repository.getAllRawEvents().single()
        assertEquals(Triple(LocalTime(18, 0), Duration(minutes = 90), place), Triple(saved.time, saved.duration, saved.location))
    }

    @Test
    fun changeRuleOnTheFormsLoopSheetOpensTheRepeatSheet() = runComposeUiTest {
        val state = newState()
        // Each rule names the other event, so saving Hike meets a loop and shows a sheet.
        shell(state, "Hike" to "Event(Gym)", "Gym" to "Event(Hike)")
        state.startEditingEvent(state.findRawEvent("hike")!!)
        waitForIdle()
        onNodeWithText("Save Changes").performScrollTo().performClick()
        waitForIdle()
        // The apostrophe is the typographic one, matching the button text.
        onNodeWithText("Change Hike’s Rule").performClick()
        waitForIdle()
        onNodeWithText("Repeat").assertExists()
    }
}
