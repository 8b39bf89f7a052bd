/*
 * Tests inner events, which are attached inside a host event, in the app shell. It covers adding
 * one timed after the host's start, editing its timing, adding a variant after a deadline, and the
 * offer to attach an event saved inside another. Each test starts from talk(), a two-hour Talk
 * from 8:30 to 10:30, and works mostly through the UI with the click helper. It then checks raw
 * events via findRawEvent, and today's shown occurrences via assertShownToday. The host is moved
 * with applyEditToWholeSeries to show which inner timings follow it and which stay fixed.
 */
package com.ralrazo.ui.screens.inner_event

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.NewEventPrefill
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventRelation
import com.ralrazo.models.InnerEventAnchor
import com.ralrazo.models.withTime
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.data_classes.Duration
import com.ralrazo.ui.shell.AppShell
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class InnerEventFlowsTest {
    private val blue = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT)

    /** A 2-hour "Talk" from 8:30 today, in the shell. */
    private fun ComposeUiTest.talk(): CalendarState {
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        // Talk spans 8:30 to 10:30, so 9:00 lies 30 minutes after its start.
        state.addEvent(id = "talk", title = "Talk", time = LocalTime(8, 30), date = state.today, duration = "2h", eventColour = blue)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        waitForIdle()
        return state
    }

    private fun ComposeUiTest.click(text: String, substring: Boolean = false, scroll: Boolean = true) {
        // Picks the last matching node, optionally scrolls it into view, clicks it, then waits for
        // the UI to settle, so each step sees the result of the one before.
        onAllNodesWithText(text, substring).onLast().apply { if (scroll) performScrollTo() }.performClick()
        waitForIdle()
    }

    /** Titles and start times the calendar shows today, inner events with their hosts. */
    private fun ComposeUiTest.assertShownToday(state: CalendarState, vararg expected: Pair<String, LocalTime>) {
        // Collects today's occurrences together with their inner events as a set of title and
        // start-time pairs.
        fun shown() = state.events[state.today].orEmpty().flatMap { it.innerEvents + it }.map { it.event.title to it.time }.toSet()
        // A timeout is swallowed so that the assertEquals below reports the expected and actual
        // sets instead.
        runCatching { waitUntil(timeoutMillis = 5_000) { shown() == expected.toSet() } }
        assertEquals(expected.toSet(), shown())
    }

    /** Adds "Q&A" to the talk from its page, timed "After Start" at the form's 9:00. */
    private fun ComposeUiTest.qAndAAfterTheStart(state: CalendarState) {
        state.openEventDetail(state.findRawEvent("talk")!!, state.today)
        waitForIdle()
        click("Inner Events")
        // After Start makes the new inner event's time an offset from the host's start.
        click("After Start")
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Q&A")
        click("Add Inner Event")
    }

    @Test
    fun innerEventTimedAfterTheStartMovesWithItsHost() = runComposeUiTest {
        val state = talk()
        qAndAAfterTheStart(state)
        val inner = state.findRawEvent("talk")!!.innerEvents.single()
        // The form's 9:00 is stored as FromStart with an offset of 30 minutes from the 8:30 start.
        assertEquals(InnerEventAnchor.FromStart to 30, inner.innerAnchor to inner.innerAnchorOffsetMinutes)
        assertShownToday(state, "Talk" to LocalTime(8, 30), "Q&A" to LocalTime(9, 0))
        val host = state.findRawEvent("talk")!!
        // Moving the whole talk to 10:00 carries Q&A to 10:30, keeping its 30-minute offset.
        state.applyEditToWholeSeries(host, host.withTime(LocalTime(10, 0)))
        assertShownToday(state, "Talk" to LocalTime(10, 0), "Q&A" to LocalTime(10, 30))
    }

    @Test
    fun anEditedInnerEventKeepsTheTimeAndTimingItIsGiven() = runComposeUiTest {
        val state = talk()
        qAndAAfterTheStart(state)
        click("Q&A", scroll = false)
        click("Edit", scroll = false)
        // The form opens on the inner event's own timing, so a new start keeps it after the start.
        onNodeWithText("Edit Event").assertExists()
        // Clicking the shown 09:00 opens time entry. The field showing 00 gets 30 typed in, and
        // Enter confirms it.
        onNodeWithText("09:00").performMouseInput { click() }
        waitForIdle()
        onNode(hasSetTextAction() and hasText("00")).apply { performMouseInput { click() } }.performTextInput("30")
        onNode(hasSetTextAction() and hasText("30")).performKeyInput { pressKey(Key.Enter) }
        click("Save Changes")
        val moved = state.findRawEvent("talk")!!.innerEvents.single()
        // 9:30 is 60 minutes after the 8:30 start, so the timing stays FromStart with the new
        // offset.
        assertEquals(InnerEventAnchor.FromStart to 60, moved.innerAnchor to moved.innerAnchorOffsetMinutes)
        assertShownToday(state, "Talk" to LocalTime(8, 30), "Q&A" to LocalTime(9, 30))
        // "Set Time" makes it fixed again: it stays when the talk moves.
        click("Edit", scroll = false)
        click("Set Time")
        click("Save Changes")
        // Set Time switches the anchor to FixedDate.
        assertEquals(InnerEventAnchor.FixedDate, state.findRawEvent("talk")!!.innerEvents.single().innerAnchor)
        val host = state.findRawEvent("talk")!!
        state.applyEditToWholeSeries(host, host.withTime(LocalTime(10, 0)))
        // With the talk moved to 10:00, Q&A keeps its 9:30.
        assertShownToday(state, "Talk" to LocalTime(10, 0), "Q&A" to LocalTime(9, 30))
    }

    @Test
    fun variantStartedAfterADeadlineTakesItsBasesKind() = runComposeUiTest {
        val state = talk()
        state.startNewEvent(state.today)
        waitForIdle()
        // A Deadline, Taxes, is created and kept separate first, so the kind chosen last is
        // Deadline.
        click("Deadline", substring = true, scroll = false)
        click("Continue", scroll = false)
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Taxes")
        click("Create Event")
        click("Keep Separate", scroll = false)
        state.openEventDetail(state.findRawEvent("talk")!!, state.today)
        waitForIdle()
        click("Variants")
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Talk (short)")
        click("Add Variant")
        // The variant added from the talk's page takes the talk's kind, Event, not Deadline.
        assertEquals(CalendarItemKind.Event, state.findRawEvent("talk")!!.variantEvents.single().kind)
    }

    /** Saves "Coffee" from 9:00 for 30 minutes, inside the talk, through the form. */
    private fun ComposeUiTest.coffeeInsideTheTalk(): CalendarState {
        val state = talk()
        // The prefill is 9:00 for 30 minutes, inside the talk's 8:30 to 10:30, and saving it must
        // bring the offer to attach.
        state.startNewEventFromDrag(state.today, NewEventPrefill(LocalTime(9, 0), Duration(minutes = 30), "Coffee"), emptyList())
        waitForIdle()
        click("Create Event")
        onNodeWithText("Is this part of Talk?").assertExists()
        return state
    }

    @Test
    fun eventSavedInsideAnotherIsAttachedWhenAdded() = runComposeUiTest {
        val state = coffeeInsideTheTalk()
        click("Add", scroll = false)
        // Choosing Moves with the start stores Coffee as an inner event anchored FromStart, and
        // the pending offer is cleared.
        click("Moves with the start", scroll = false)
        val coffee = state.findRawEvent("talk")!!.innerEvents.single()
        assertEquals("Coffee" to InnerEventAnchor.FromStart, coffee.title to coffee.innerAnchor)
        assertNull(state.pendingAttachOffer)
    }

    @Test
    fun eventSavedInsideAnotherStaysApartWhenKeptSeparate() = runComposeUiTest {
        val state = coffeeInsideTheTalk()
        click("Keep Separate", scroll = false)
        assertEquals(emptyList<String>(), state.findRawEvent("talk")!!.innerEvents.map { it.title })
        // Keep Separate leaves the talk with no inner events, saves Coffee as a Standalone event
        // and closes the offer.
        assertEquals(EventRelation.Standalone, state.repository.getAllRawEvents().single { it.title == "Coffee" }.relation)
        onNodeWithText("Is this part of Talk?").assertDoesNotExist()
    }
}
