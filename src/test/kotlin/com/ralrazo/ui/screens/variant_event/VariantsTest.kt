/*
 * Checks variants of a recurring event through the shell: one added from the event page, one
 * opened from the base page and edited in place, and a shift edited from its group. Each test
 * builds a CalendarState over an in-memory repository and drives the UI. It then compares the raw
 * event's variant list with what the repository returns for each day via titlesByDay, so a variant
 * must replace the base only on its own date.
 */
package com.ralrazo.ui.screens.variant_event

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.EventRelation
import com.ralrazo.models.withTime
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.shell.AppShell
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class VariantsTest {
    /**
     * Light-theme colour given to each event these tests create.
     */
    private val blue = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT)

    /** A daily "Gym" whose page is open in the shell. */
    private fun ComposeUiTest.openGymPage(): CalendarState {
        // A daily rule at 09:30 for an hour, starting today; the page is opened after setContent
        // so that the shell composes the detail view.
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        state.addEvent(id = "gym", title = "Gym", time = LocalTime(9, 30), date = state.today, dslRule = "Day", duration = "1h", eventColour = blue)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.openEventDetail(state.findRawEvent("gym")!!, state.today)
        waitForIdle()
        return state
    }

    /** Titles shown on each of the next [days] days, from today. */
    private fun CalendarState.titlesByDay(days: Int): Map<LocalDate, List<String>> = runBlocking {
        // getEvents covers an inclusive range, so days = 5 asks for today through today + 4; a day
        // with no results maps to an empty list.
        val shown = repository.getEvents(today, today + DatePeriod(days = days - 1))
        (0 until days).map { today + DatePeriod(days = it) }.associateWith { d -> shown[d].orEmpty().map { it.event.title } }
    }

    @Test
    fun variantAddedFromThePageReplacesTheBaseOnItsDate() = runComposeUiTest {
        val state = openGymPage()
        val day = state.today + DatePeriod(days = 2)
        // The Variants button opens the new-event form rather than a list.
        onNodeWithText("Variants").performScrollTo().performClick()
        waitForIdle()
        assertEquals(Tab.NewEvent, state.currentTab)
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Gym (pool)")
        // Double-tapping the rule text focuses an editable field, which is cleared, given the date
        // in LocalDate's ISO form and committed with the IME action; that text becomes the
        // variant's rule.
        onNodeWithText("Day").performScrollTo().performTouchInput { doubleClick() }
        waitForIdle()
        onNode(hasSetTextAction() and isFocused()).apply { performTextClearance(); performTextInput(day.toString()); performImeAction() }
        waitForIdle()
        onNodeWithText("Add Variant").performScrollTo().performClick()
        waitForIdle()
        // single() fails unless exactly one variant was attached to gym.
        val variant = state.findRawEvent("gym")!!.variantEvents.single()
        assertEquals(EventRelation.Variant, variant.relation)
        assertEquals(day.toString(), variant.dslRule)
        assertEquals(Tab.EventDetail, state.currentTab)
        onNodeWithText("VARIANTS · 1").assertExists()
        val shown = state.titlesByDay(5)
        assertEquals(listOf("Gym (pool)"), shown[day])
        // Every other day of the five still shows only the base title.
        shown.filterKeys { it != day }.forEach { assertEquals(listOf("Gym"), it.value, "$shown") }
    }

    @Test
    fun variantOpenedFromTheBasePageIsEditedInPlace() = runComposeUiTest {
        val state = openGymPage()
        val day = state.today + DatePeriod(days = 2)
        // The variant is added directly through state; opening the base page on day lists it
        // there.
        state.addEventAsVariant(CreateEventRequest(id = "pool", title = "Gym (pool)", time = LocalTime(9, 30), date = day, dslRule = day.toString(), duration = "1h"), "gym")
        state.openEventDetail(state.findRawEvent("gym")!!, day)
        waitForIdle()
        onNodeWithText("Gym (pool)").performScrollTo().performClick()
        waitForIdle()
        assertEquals("pool", state.selectedEventDetail?.first?.id)
        onNodeWithText("Edit").performScrollTo().performClick()
        waitForIdle()
        // The second Edit is the last node reading Edit once the first press has shown more than
        // one.
        onAllNodesWithText("Edit").onLast().performClick()
        waitForIdle()
        onAllNodes(hasSetTextAction()).onFirst().apply { performTextClearance(); performTextInput("Gym (lake)") }
        onNodeWithText("Save Changes").performScrollTo().performClick()
        waitForIdle()
        // There is still one variant, now with the new title, so the edit changed the variant
        // rather than adding another.
        assertEquals(listOf("Gym (lake)"), state.findRawEvent("gym")!!.variantEvents.map { it.title })
        val shown = state.titlesByDay(5)
        assertEquals(listOf("Gym (lake)"), shown[day])
        shown.filterKeys { it != day }.forEach { assertEquals(listOf("Gym"), it.value, "$shown") }
    }

    @Test
    fun shiftEditedFromItsGroupReachesADayWithItsOwnHours() = runComposeUiTest {
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        state.addEvent(id = "ward", title = "Ward", time = LocalTime(7, 0), date = state.today, duration = "8h", eventColour = blue)
        // Turning ward into a GroupBase makes it the group that Early is attached to as a variant.
        state.updateEvent("ward", state.findRawEvent("ward")!!.copy(relation = EventRelation.GroupBase))
        val early = state.addEventAsVariant(CreateEventRequest(id = "early", title = "Early", time = LocalTime(7, 0), date = state.today, dslRule = "Day", duration = "8h"), "ward")
        val day = state.today + DatePeriod(days = 2)
        // Early repeats daily, and only its occurrence on day is moved to 08:00 before the shell
        // is shown.
        state.applyEditToSingleOccurrence(early, day, early.withTime(LocalTime(8, 0)))
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.openEventGroupById("ward")
        waitForIdle()
        // The last Early node on the group page opens the editor on NewEvent.
        onAllNodesWithText("Early").onLast().performScrollTo().performClick()
        waitForIdle()
        assertEquals(Tab.NewEvent, state.currentTab)
        onAllNodes(hasSetTextAction()).onFirst().apply { performTextClearance(); performTextInput("Dawn") }
        onNodeWithText("Save Changes").performScrollTo().performClick()
        waitForIdle()
        // Each of the five days lists only Dawn, including day, and never the group base Ward.
        assertEquals(List(5) { listOf("Dawn") }, state.titlesByDay(5).values.toList())
        val ownDay = runBlocking { state.repository.getEvents(day, day) }.getValue(day).single()
        // The single-occurrence edit survives the rename: day keeps its own 08:00 start.
        assertEquals(LocalTime(8, 0), ownDay.time)
    }
}
