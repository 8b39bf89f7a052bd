/*
 * Drives the calendar's week grid with simulated mouse input inside the full app shell, then
 * checks the resulting CalendarState. Each test builds a fresh state holding the one-hour
 * "Dentist" event and renders AppShell in a 1500 by 950 desktop window through shell. It then
 * works from Dentist's block. That block spans 9:30 to 10:30, so its width serves as one hour, and
 * xOfHour turns clock hours into x offsets along the same row for clicks and drags at empty hours.
 * Results are awaited with waitUntil, because the shell handles gestures and saves after the input
 * returns, and are then read back from the state.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.time
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.shell.AppShell
import com.ralrazo.NewEventPrefill
import com.ralrazo.data_classes.Duration
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/**
 * The week grid's mouse jobs, driven through the shell in a wide desktop window: peeking at an
 * event, dragging out a new one, and dragging an event's edge.
 */
@OptIn(ExperimentalTestApi::class)
class WeekGridGesturesTest {

    /** A week-view state with "Dentist" today at 9:30 for an hour, repeating by [rule] when given. */
    private fun weekWithDentist(rule: String = ""): CalendarState =
        CalendarState(InMemoryEventRepository().apply { setupCompleted = true }).apply {
            // Dentist is added before the shell is composed. dslRule stays empty unless a test
            // passes a repeat rule, which makes the event repeat.
            addEvent(
                id = "dentist", title = "Dentist", time = LocalTime(9, 30), date = today,
                dslRule = rule, duration = "1h",
                eventColour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT),
            )
            // Week mode is set last, so the shell opens straight on the week grid that every test
            // here drives.
            calendarViewMode = CalendarViewMode.Week
        }

    /**
     * Composes the light-themed shell over the given state and waits for the first composition to
     * settle, so nodes can be found. It then runs the test body in the same UI test scope.
     */
    private fun shell(state: CalendarState, body: DesktopComposeUiTest.() -> Unit) =
        runDesktopComposeUiTest(width = 1500, height = 950) {
            setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
            waitForIdle()
            body()
        }

    /**
     * Polls the unmerged semantics tree for any node whose text contains the given text, and fails
     * the test if none appears within five seconds. Substring matching lets callers look for part
     * of a longer label, such as a time range.
     */
    private fun DesktopComposeUiTest.waitForText(text: String) =
        waitUntil("'$text' shown", timeoutMillis = 5_000) {
            onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }

    /** Dentist's (first) block on the grid, today's; its left edge sits at 9:30 and it is one hour wide. */
    private fun DesktopComposeUiTest.dentistBlock(): SemanticsNodeInteraction =
        onAllNodes(hasContentDescription("Dentist", substring = true) and hasClickAction(), useUnmergedTree = true).onFirst()

    /** The x, in the block's own coordinates, of [hour] on the same row. */
    private fun DesktopComposeUiTest.xOfHour(hour: Float): Float {
        // Measures the block afresh on each call, so the value follows the current layout.
        val width = dentistBlock().fetchSemanticsNode().size.width.toFloat()
        // Example: the block's left edge is hour 9.5, so hour 16 gives (16 - 9.5) × width = 6.5
        // widths right of that edge, and hour 20 gives 10.5 widths. These points lie outside the
        // block but on the same row.
        return (hour - 9.5f) * width
    }

    /** Presses on Dentist's block at [from] (block coordinates), drags by [by] in steps, lets go. */
    private fun DesktopComposeUiTest.dragOnDentistRow(from: Offset, by: Offset) =
        dentistBlock().performMouseInput {
            // The press happens at from before any movement, so the grid sees a drag that starts
            // there.
            moveTo(from); press()
            // Eight evenly spaced moves end exactly on from + by at the last step (8 / 8 = 1). The
            // pointer passes through intermediate positions instead of jumping straight to the
            // end.
            for (step in 1..8) moveTo(from + by * (step / 8f))
            release()
        }

    @Test
    fun hoveringAnEventPeeksAndClickingThePeekOpensIt() {
        val state = weekWithDentist()
        shell(state) {
            // Only hovering the block's centre is needed to bring up the peek; no click is made
            // here.
            dentistBlock().performMouseInput { moveTo(center) }
            waitForText("Click to open")
            // Leaving the block for empty hours drops the peek; coming back brings it again.
            val away = xOfHour(20f)
            dentistBlock().performMouseInput { moveTo(Offset(away, center.y)) }
            // Waits until no node has exactly that text, without substring matching, before
            // hovering again.
            waitUntil("peek gone", timeoutMillis = 5_000) {
                onAllNodes(hasText("Click to open"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
            }
            dentistBlock().performMouseInput { moveTo(center) }
            waitForText("Click to open")
            // Moves onto the peek and clicks its centre, the path a real pointer takes from the
            // block.
            onNodeWithText("Click to open", useUnmergedTree = true).performMouseInput {
                moveTo(center); click(center)
            }
            // Opening is checked on the state: the tab switches to EventDetail, and the selected
            // detail's first element must be Dentist's event.
            waitUntil("event page open", timeoutMillis = 5_000) { state.currentTab == Tab.EventDetail }
            assertEquals("dentist", state.selectedEventDetail?.first?.id)
        }
    }

    @Test
    fun draggingAcrossEmptyHoursOpensTheQuickCardWhoseSaveAddsTheEvent() {
        val state = weekWithDentist()
        shell(state) {
            // Half the block's height puts the pointer in the middle of today's row. The same y is
            // used for every point of the drag.
            val y = dentistBlock().fetchSemanticsNode().size.height / 2f
            // Starts at 16:00 and moves by two hours' worth of width to 18:00, well clear of
            // Dentist's 9:30 to 10:30 block.
            dragOnDentistRow(Offset(xOfHour(16f), y), Offset(xOfHour(18f) - xOfHour(16f), 0f))
            // The drag is snapped to the quarter hour.
            waitForText("16:00 – 18:00")
            // The quick card's title field and save button are found by content description in the
            // unmerged tree.
            onNodeWithContentDescription("Title", useUnmergedTree = true).performTextInput("Swim")
            onNodeWithContentDescription("Save", useUnmergedTree = true).performClick()
            waitUntil("Swim saved", timeoutMillis = 5_000) {
                // Saving finishes after the click returns, so the test polls today's events until
                // Swim is among them.
                state.events[state.today].orEmpty().any { it.title == "Swim" }
            }
            val swim = state.events[state.today].orEmpty().first { it.title == "Swim" }
            // The 16:00 start and the 120 minutes match the dragged span from 16:00 to 18:00.
            assertEquals(LocalTime(16, 0), swim.time)
            assertEquals(120, swim.duration.toTotalMinutes())
        }
    }

    @Test
    fun aClickAwayFromTheQuickCardClosesIt() {
        val state = weekWithDentist()
        shell(state) {
            val y = dentistBlock().fetchSemanticsNode().size.height / 2f
            // A one-hour drag, 16:00 to 17:00, opens the quick card first.
            dragOnDentistRow(Offset(xOfHour(16f), y), Offset(xOfHour(17f) - xOfHour(16f), 0f))
            waitForText("16:00 – 17:00")
            // Clicks an empty spot at 21:00 on the same row, outside the card.
            dentistBlock().performMouseInput { click(Offset(xOfHour(21f), y)) }
            waitForIdle()
            // The card is gone once no node described as More Options remains.
            assertEquals(0, onAllNodes(hasContentDescription("More Options"), useUnmergedTree = true).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun quickCardsMoreOptionsAndADoubleClickOpenTheFormAtThoseHours() {
        val state = weekWithDentist()
        shell(state) {
            val y = dentistBlock().fetchSemanticsNode().size.height / 2f
            // Dragging from 16:00 to 17:30 gives a 90-minute span.
            dragOnDentistRow(Offset(xOfHour(16f), y), Offset(xOfHour(17.5f) - xOfHour(16f), 0f))
            onNodeWithContentDescription("Title", useUnmergedTree = true).performTextInput("Swim")
            // More Options carries the typed title, along with the span, into the new-event form.
            onNodeWithContentDescription("More Options", useUnmergedTree = true).performClick()
            waitUntil("form open", timeoutMillis = 5_000) { state.currentTab == Tab.NewEvent }
            // The prefill holds the start, the duration and the title, and the form's start date
            // is today.
            assertEquals(NewEventPrefill(LocalTime(16, 0), Duration.fromMinutes(90), "Swim"), state.newEventPrefill)
            assertEquals(state.today, state.newEventStartDate)

            // Returns to the calendar through the state rather than the UI, then lets the grid
            // recompose before the next gesture.
            state.navigateTo(Tab.Calendar)
            waitForIdle()
            // 19.1 hours is about 19:06, yet the prefill expected below starts at 19:00, with
            // Duration(1) and no title.
            dentistBlock().performMouseInput { doubleClick(Offset(xOfHour(19.1f), y)) }
            // The flag showTagPickerForNewEvent is the signal that a new event was started.
            waitUntil("new event started", timeoutMillis = 5_000) { state.showTagPickerForNewEvent }
            assertEquals(NewEventPrefill(LocalTime(19, 0), Duration(1)), state.newEventPrefill)
            // The quick card its first click opened is gone.
            waitForIdle()
            assertEquals(0, onAllNodes(hasContentDescription("More Options"), useUnmergedTree = true).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun draggingAnEventsEndEdgeConfirmsAndSavesTheNewEnd() {
        val state = weekWithDentist()
        shell(state) {
            val block = dentistBlock().fetchSemanticsNode().size
            // Pressing two pixels inside the block's right edge grabs its end. Moving one hour's
            // width to the right takes that end from 10:30 to 11:30.
            dragOnDentistRow(Offset(block.width - 2f, block.height / 2f), Offset(xOfHour(10.5f) - xOfHour(9.5f), 0f))
            // A confirmation appears before anything is saved, and Change Hours accepts it.
            waitForText("Change Its Hours?")
            onNodeWithText("Change Hours", useUnmergedTree = true).performClick()
            waitUntil("new end saved", timeoutMillis = 5_000) {
                // The raw event's duration grows from 60 to 120 minutes.
                state.findRawEvent("dentist")?.duration?.toTotalMinutes() == 120
            }
            // The start is still 9:30, so only the end moved.
            assertEquals(LocalTime(9, 30), assertNotNull(state.findRawEvent("dentist")).time)
        }
    }

    @Test
    fun draggingARepeatingEventsEndAsksAndCanChangeJustThisDay() {
        // With the repeat rule, Dentist may appear in more than one block, and dentistBlock takes
        // the first, today's.
        val state = weekWithDentist(rule = "Day")
        shell(state) {
            val block = dentistBlock().fetchSemanticsNode().size
            // The same end-edge drag as the single event, adding one hour.
            dragOnDentistRow(Offset(block.width - 2f, block.height / 2f), Offset(xOfHour(10.5f) - xOfHour(9.5f), 0f))
            waitForText("Every Event Or Just This One?")
            // The second choice names the day: "Just Wed, 16 Dec".
            onAllNodesWithText("Just ", substring = true, useUnmergedTree = true).onLast().performClick()
            waitUntil("today's end changed", timeoutMillis = 5_000) {
                // Today's shown occurrence is read from state.events rather than from the raw
                // series.
                state.events[state.today].orEmpty().any { it.title == "Dentist" && it.duration.toTotalMinutes() == 120 }
            }
            // The series keeps its hour.
            assertEquals(60, assertNotNull(state.findRawEvent("dentist")).duration.toTotalMinutes())
        }
    }

    @Test
    fun draggingAnEventsBodyOntoAnotherRowMovesItToThatDay() {
        val state = weekWithDentist()
        // A neighbouring day in the same week, holding a marker event to aim at.
        val other = state.today.plus(if (state.today.dayOfWeek == DayOfWeek.SUNDAY) -1 else 1, DateTimeUnit.DAY)
        // Gym gives the other day's row a block whose centre supplies the target y. Its 12:00
        // start is apart from Dentist's hour.
        state.addEvent(
            id = "gym", title = "Gym", time = LocalTime(12, 0), date = other, duration = "1h",
            eventColour = ColourLightDark(Colour(0x33, 0x99, 0x66), ThemeColourTransformer.Theme.LIGHT),
        )
        shell(state) {
            val dentist = dentistBlock().fetchSemanticsNode()
            // Gym is the only event with that description, so onNode, which requires a single
            // match, can be used.
            val gym = onNode(hasContentDescription("Gym", substring = true) and hasClickAction(), useUnmergedTree = true)
                .fetchSemanticsNode()
            // The centre of Dentist's block in its own coordinates (root centre minus root
            // top-left), so the press lands on the body, not on an edge.
            val down = dentist.boundsInRoot.center - dentist.boundsInRoot.topLeft
            // The drag is purely vertical, by the distance between the two blocks' centres, so the
            // event changes day but not hour.
            dragOnDentistRow(down, Offset(0f, gym.boundsInRoot.center.y - dentist.boundsInRoot.center.y))
            waitForText("Move It?")
            // Move answers the Move It? question.
            onNodeWithText("Move", useUnmergedTree = true).performClick()
            // The move shows as the raw event's start date becoming the other day, while its 9:30
            // time is kept.
            waitUntil("moved", timeoutMillis = 5_000) { state.findRawEvent("dentist")?.startDate == other }
            assertEquals(LocalTime(9, 30), assertNotNull(state.findRawEvent("dentist")).time)
        }
    }
}
