/*
 * Exercises the calendar views, the tag panel, the Events tab and address routing through the
 * shell in a desktop window. `stateWith` adds 09:30 events on chosen dates and `shell` composes
 * the app at a set size. `shown` counts matching nodes across both semantics trees, and
 * `waitForText` polls that count. Most checks poll rather than assert once, because views redraw
 * after the state changes. The state is changed in two ways: directly, through `calendarViewMode`,
 * `showDate` and `openRoute`, and through clicks on content descriptions and tags.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.units.Month
import com.ralrazo.navigation.AppRoutes
import com.ralrazo.navigation.openRoute
import com.ralrazo.navigation.currentRoute
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.shell.AppShell
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The calendar views and the Events tab, driven through the shell in a wide desktop window. */
@OptIn(ExperimentalTestApi::class)
class CalendarViewsTest {

    /**
     * The first event's id is its lowercased title, and later ones get "-index" added. So two
     * "Dentist checkup" entries become "dentist checkup" and "dentist checkup-1", and
     * `findRawEvent("dentist")` finds the first "Dentist" added.
     */
    private fun stateWith(vararg days: Pair<String, LocalDate>): CalendarState =
        CalendarState(InMemoryEventRepository().apply { setupCompleted = true }).apply {
            days.forEachIndexed { i, (title, date) ->
                addEvent(
                    id = if (i == 0) title.lowercase() else "${title.lowercase()}-$i", title = title, time = LocalTime(9, 30), date = date,
                    duration = "1h",
                    eventColour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT),
                )
            }
        }

    /**
     * The width defaults to 1500, the wide layout. Narrower tests pass their own width. `body`
     * runs only after the first idle, so the shell is already drawn.
     */
    private fun shell(state: CalendarState, width: Int = 1500, body: DesktopComposeUiTest.() -> Unit) =
        runDesktopComposeUiTest(width = width, height = 950) {
            setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
            waitForIdle()
            body()
        }

    /**
     * Counts nodes whose text or content description contains `text`, in both the merged and the
     * unmerged tree, and keeps the larger count. A label merged into its parent in one tree is
     * still counted through the other tree.
     */
    private fun DesktopComposeUiTest.shown(text: String) = listOf(true, false).maxOf { unmerged ->
        onAllNodes(
            hasText(text, substring = true) or hasContentDescription(text, substring = true),
            useUnmergedTree = unmerged,
        ).fetchSemanticsNodes().size
    }

    /**
     * Passes once at least `times` matching nodes are shown, and fails after 5 seconds.
     */
    private fun DesktopComposeUiTest.waitForText(text: String, times: Int = 1) =
        waitUntil("'$text' shown", timeoutMillis = 5_000) { shown(text) >= times }

    @Test
    fun weekDayAndYearViewsDrawTheEvent() {
        // A throwaway state supplies today's date before the real state exists.
        val state = stateWith("Dentist" to CalendarState(InMemoryEventRepository()).today)
        shell(state) {
            for (mode in listOf(CalendarViewMode.Week, CalendarViewMode.Day, CalendarViewMode.Year)) {
                // The mode is set on the state directly, and each view must then draw the event.
                state.calendarViewMode = mode
                waitForIdle()
                waitUntil("$mode draws it", timeoutMillis = 5_000) { shown("Dentist") > 0 }
            }
        }
    }

    @Test
    fun viewSwitchAndArrowsMoveThroughTime() {
        val state = stateWith()
        shell(state) {
            val start = state.currentMonth
            onNodeWithContentDescription("Next Month").performClick()
            waitForIdle()
            // The expected month wraps at December. For example, `Month(12, y)` is followed by
            // `Month(1, y + 1)`; any other month just adds one.
            assertEquals(if (start.month == 12) Month(1, start.year + 1) else Month(start.month + 1, start.year), state.currentMonth)
            onNodeWithContentDescription("Week View").performClick()
            waitForIdle()
            assertEquals(CalendarViewMode.Week, state.calendarViewMode)
            onNodeWithContentDescription("Year View").performClick()
            waitForIdle()
            assertEquals(CalendarViewMode.Year, state.calendarViewMode)
        }
    }

    @Test
    fun yearSearchFindsEventsByAWordOfTheirTitle() {
        val today = CalendarState(InMemoryEventRepository()).today
        // Two events share a title and a third does not, so a search for "dentist" should match
        // exactly two.
        val state = stateWith("Dentist checkup" to today, "Dentist checkup" to today.plus(2, DateTimeUnit.DAY), "Swim" to today)
        state.calendarViewMode = CalendarViewMode.Year
        shell(state) {
            onNodeWithContentDescription("Search Events").performTextInput("dentist")
            // The lowercase query still finds both "Dentist checkup" events, and Swim is not
            // counted.
            waitForText("2 events")
            assertEquals("dentist", state.yearSearchQuery)
        }
    }

    @Test
    fun wideTagPanelFiltersMonthWeekAndEvents() {
        val today = CalendarState(InMemoryEventRepository()).today
        val state = stateWith()
        val colour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT)
        // Two all-day events, each tagged through `addTag`. Here the id is the title as given, not
        // lowercased.
        for ((title, tag) in listOf("Standup" to "Work", "Dentist" to "Health")) state.addEvent(
            id = title, title = title, time = LocalTime(0, 0), date = today, allDay = true, eventColour = colour,
            tags = listOf(state.addTag(tag, colour.lightColour, ThemeColourTransformer.Theme.LIGHT)),
        )
        shell(state) {
            // Dentist appears twice at the start: once in the month grid and once in the day rail.
            waitForText("Dentist", times = 2)
            onNodeWithContentDescription("Show Only Work").performClick()
            // The month grid dims it; the day rail beside it leaves it out.
            waitUntil("Dentist dimmed", timeoutMillis = 5_000) { shown("Dentist") == 1 }
            // The week view and the Events tab are each checked in turn with the filter still on.
            // Both must show Standup and leave out Dentist entirely.
            for (view in listOf({ state.calendarViewMode = CalendarViewMode.Week }, { onNodeWithTag("nav.Events").performClick() })) {
                view()
                waitForText("Standup")
                waitUntil("Dentist hidden", timeoutMillis = 5_000) { shown("Dentist") == 0 }
            }
            onNodeWithContentDescription("Show All Tags").performClick()
            // The right-click opens the chip's menu, and its "Hide Work" entry reverses the
            // earlier filter: Dentist shows and Standup is hidden.
            onNodeWithContentDescription("Show Only Work").performMouseInput { rightClick() }
            onNodeWithText("Hide Work").performClick()
            waitForText("Dentist")
            waitUntil("Standup hidden", timeoutMillis = 5_000) { shown("Standup") == 0 }
        }
    }

    @Test
    fun dayRailListsTheSelectedDaysEvents() {
        val today = CalendarState(InMemoryEventRepository()).today
        val state = stateWith("Dentist" to today)
        shell(state) {
            // Once in the month grid, once in the rail.
            waitForText("Dentist", times = 2)
            // The next day has no events, so the rail switches to its empty text.
            state.showDate(today.plus(1, DateTimeUnit.DAY))
            waitForText("No events")
        }
    }

    @Test
    fun weekZoomIsKept() {
        val state = stateWith()
        state.calendarViewMode = CalendarViewMode.Week
        shell(state) {
            // Before any zoom the width is null, which the "Fit Whole Day" step later restores.
            assertNull(state.weekHourWidth)
            onNodeWithContentDescription("Zoom In").performClick()
            waitForIdle()
            val zoomed = assertNotNull(state.weekHourWidth)
            // Zooming writes the same width through to the repository, so the setting is stored,
            // not only held in the state.
            assertEquals(zoomed, state.repository.weekHourWidth)
            onNodeWithContentDescription("Fit Whole Day").performClick()
            waitForIdle()
            // "Fit Whole Day" clears the stored value back to null.
            assertNull(state.repository.weekHourWidth)
        }
    }

    @Test
    fun eventsTabListsUpcomingAndDeletesFromARow() {
        val today = CalendarState(InMemoryEventRepository()).today
        val state = stateWith("Dentist" to today.plus(1, DateTimeUnit.DAY), "Swim" to today.plus(2, DateTimeUnit.DAY))
        // Wide enough for the agenda, whose list beside the nav and the tag panel is narrower than 600 dp.
        shell(state, width = 850) {
            onNodeWithTag("nav.Events").performClick()
            waitForIdle()
            assertEquals(Tab.Events, state.currentTab)
            waitForText("Dentist")
            waitForText("Swim")
            // Dentist is tomorrow and Swim the day after, so the first delete cross in the list
            // belongs to Dentist.
            onAllNodesWithText("\u2715", useUnmergedTree = true).onFirst().performClick()
            waitForText("Are You Sure?")
            onNodeWithText("Delete", useUnmergedTree = true).performClick()
            waitUntil("Dentist gone", timeoutMillis = 5_000) { shown("Dentist") == 0 }
            // The event is removed from the repository, not only hidden from the list.
            assertNull(state.findRawEvent("dentist"))
            waitForText("Swim")
        }
    }

    @Test
    fun eventsSearchInTheFilterSheetNarrowsTheList() {
        val today = CalendarState(InMemoryEventRepository()).today
        val state = stateWith("Dentist" to today.plus(1, DateTimeUnit.DAY), "Swim" to today.plus(2, DateTimeUnit.DAY))
        // The filter sheet and its search come with the narrow layout.
        shell(state, width = 800) {
            onNodeWithTag("nav.Events").performClick()
            waitForText("Swim")
            onNodeWithText("Filters", useUnmergedTree = true).performClick()
            waitForIdle()
            // In the open sheet, the first editable field is the search box.
            onAllNodes(hasSetTextAction()).onFirst().performTextInput("Swim")
            waitUntil("Dentist filtered out", timeoutMillis = 5_000) { shown("Dentist") == 0 }
            waitForText("Swim")
        }
    }

    @Test
    fun addressesOpenTheirViewOrEvent() {
        val today = CalendarState(InMemoryEventRepository()).today
        val state = stateWith("Dentist" to today)
        shell(state) {
            // `openRoute` suspends, hence `runBlocking`. A day address switches to the Day view on
            // the Calendar tab, and the `!!` fails the test if the address does not parse.
            runBlocking { state.openRoute(AppRoutes.parse("/day/$today")!!) }
            waitForIdle()
            assertEquals(CalendarViewMode.Day, state.calendarViewMode)
            assertEquals(Tab.Calendar, state.currentTab)
            // An event's page gives an address that opens it again from elsewhere.
            state.openEventById("dentist", today)
            // The current route of the open event page is formatted into an address string.
            val address = AppRoutes.format(state.currentRoute())
            // Leaving for the Events tab first means the later checks prove that the address
            // itself reopened the page.
            state.navigateTo(Tab.Events)
            runBlocking { state.openRoute(AppRoutes.parse(address)!!) }
            waitForIdle()
            assertEquals(Tab.EventDetail, state.currentTab)
            // The reopened page shows the same event, found by its id.
            assertEquals("dentist", state.selectedEventDetail?.first?.id)
            waitForText("Dentist")
        }
    }
}
