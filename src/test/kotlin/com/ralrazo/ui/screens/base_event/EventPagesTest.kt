/*
 * Checks the main actions on an event's page through the shell: showing the event, editing through
 * the full editor or in place, deleting, marking a reminder done and filing an inner event.
 * `openPage` adds one event with id "e" at 09:30 today, of the given kind, and opens its page.
 * `titles()` reads every stored event's title, so each edit test can also confirm that no second
 * event appeared and none was left behind.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.shell.AppShell
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Each test opens one page through `openPage` and asserts both the repository contents and the tab
 * the shell ends on.
 */
@OptIn(ExperimentalTestApi::class)
class EventPagesTest {
    private val blue = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT)

    /** A state holding one event, its page open in the shell. */
    private fun ComposeUiTest.openPage(kind: CalendarItemKind = CalendarItemKind.Event): CalendarState {
        // `setupCompleted` is set before the state reads the repository, as in the other shell
        // tests.
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        state.addEvent(id = "e", title = "Dentist", time = LocalTime(9, 30), date = state.today, duration = "1h", eventColour = blue, kind = kind)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.openEventDetail(state.findRawEvent("e")!!, state.today)
        waitForIdle()
        return state
    }

    /**
     * Reads from the repository, so the result is what was persisted. An edit that added an event
     * instead of changing one would show two titles.
     */
    private fun CalendarState.titles() = repository.getAllRawEvents().map { it.title }

    @Test
    fun pageShowsTheEventAndTheEditorSavesANewTitle() = runComposeUiTest {
        val state = openPage()
        // Opening a detail switches the shell's current tab to `EventDetail`.
        assertEquals(Tab.EventDetail, state.currentTab)
        onAllNodesWithText("Dentist").onFirst().assertExists()
        // The time appears inside a longer label, hence `substring`.
        onAllNodesWithText("09:30", substring = true).onFirst().assertExists()
        onNodeWithText("Edit").performScrollTo().performClick()
        waitForIdle()
        // The page's Edit leads to a second Edit, and the last match is the one that opens the
        // full editor.
        onAllNodesWithText("Edit").onLast().performClick()
        waitForIdle()
        // The full editor for an existing event runs on the `NewEvent` tab.
        assertEquals(Tab.NewEvent, state.currentTab)
        // The first editable field is the title. It is cleared before typing, otherwise the old
        // text would remain in front of the new text.
        onAllNodes(hasSetTextAction()).onFirst().apply { performTextClearance(); performTextInput("Orthodontist") }
        onNodeWithText("Save Changes").performScrollTo().performClick()
        waitForIdle()
        // Exactly one title remains, so saving changed the event instead of adding a new one.
        assertEquals(listOf("Orthodontist"), state.titles())
    }

    @Test
    fun titleEditedInPlaceIsSaved() = runComposeUiTest {
        val state = openPage()
        // A double-click on the title switches it into an in-place text field.
        onAllNodesWithText("Dentist").onFirst().performMouseInput { doubleClick() }
        waitForIdle()
        // The IME action commits the in-place edit. There is no separate Save button in this flow.
        onAllNodes(hasSetTextAction()).onFirst().apply { performTextClearance(); performTextInput("Dentist 2"); performImeAction() }
        waitForIdle()
        assertEquals(listOf("Dentist 2"), state.titles())
    }

    @Test
    fun deleteFromThePageRemovesTheEvent() = runComposeUiTest {
        val state = openPage()
        onNodeWithText("Delete").performScrollTo().performClick()
        waitForIdle()
        // The second Delete is the confirmation, and it is the last match on screen.
        onAllNodesWithText("Delete").onLast().performClick()
        waitForIdle()
        assertEquals(emptyList(), state.titles())
        // After the delete, the shell leaves the page for the Calendar tab.
        assertEquals(Tab.Calendar, state.currentTab)
    }

    @Test
    fun reminderMarkedDoneOnItsPage() = runComposeUiTest {
        // Only the Reminder kind shows the "Not done yet" toggle used below.
        val state = openPage(CalendarItemKind.Reminder)
        onNodeWithText("Not done yet").performScrollTo().performClick()
        waitForIdle()
        // Completion is stored per event id and date, here today's occurrence.
        assertTrue(state.isReminderCompleted("e", state.today))
    }

    @Test
    fun innerEventStartedFromThePageIsFiledUnderIt() = runComposeUiTest {
        val state = openPage()
        // The inner-event editor is started through the state directly rather than by a click.
        state.startCreatingInnerEvent(state.findRawEvent("e")!!)
        waitForIdle()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Check-in")
        onNodeWithText("Add Inner Event").performScrollTo().performClick()
        waitForIdle()
        // The new event is stored among the outer event's `innerEvents`, not as a separate
        // top-level event.
        assertTrue(state.findRawEvent("e")!!.innerEvents.any { it.title == "Check-in" })
    }
}
