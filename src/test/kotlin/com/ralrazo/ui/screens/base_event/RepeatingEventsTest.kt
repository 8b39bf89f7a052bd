/*
 * Drives repeating events end to end through the shell: setting a repeat with the sheet or a typed
 * rule, cancelling a date, the warnings for rules that name other events, and the edit scopes of a
 * single occurrence. `openPage` stores each event under its lowercased title, lets a test adjust
 * the state before composing, and opens the first event on a chosen date. `fourWeeksOf` reads the
 * repository for today plus 27 more days and gives each non-empty day as "title@start". Most tests
 * compare it with a map built from `mondaysAndThursdays`.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.input.ImeAction
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.shell.AppShell
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus

/** Repeating events through the shell: the repeat sheet, the occurrences editor, loop warnings, edit scope. */
@OptIn(ExperimentalTestApi::class)
class RepeatingEventsTest {
    /**
     * The same fixed light-theme colour used by the other shell tests.
     */
    private val blue = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT)

    /** A state holding [rules] (title to rule), the page of the first open in the shell on [on]. */
    private fun ComposeUiTest.openPage(
        vararg rules: Pair<String, String?>,
        on: (CalendarState) -> LocalDate = { it.today },
        prepare: CalendarState.() -> Unit = {},
    ): CalendarState {
        // `setupCompleted` is set before `CalendarState` reads the repository.
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        // Each id is the lowercased title, which is why the tests look events up as "hike", "gym"
        // and "swim". A null rule is stored as an empty string.
        rules.forEach { (title, rule) ->
            state.addEvent(id = title.lowercase(), title = title, time = LocalTime(9, 30), date = state.today, duration = "1h", eventColour = blue, dslRule = rule ?: "")
        }
        // `prepare` runs after the events are added but before the shell composes, so its changes
        // are already in place when the page first draws.
        state.prepare()
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        // The first pair names the page to open. `on` picks the occurrence date, and by default
        // that is today.
        state.openEventDetail(state.findRawEvent(rules.first().first.lowercase())!!, on(state))
        waitForIdle()
        return state
    }

    /** Each day of the coming four weeks that [state] shows anything on, with "title@start" of what it shows. */
    private fun fourWeeksOf(state: CalendarState): Map<LocalDate, List<String>> = runBlocking {
        // The 28-day window covers today plus 27 days. Empty days are dropped, so a day missing
        // from the expected map must have no events at all. Map equality does not depend on order,
        // and `toSortedMap` puts the days in date order.
        state.repository.getEvents(state.today, state.today.plus(DatePeriod(days = 27)))
            .filterValues { it.isNotEmpty() }.mapValues { (_, day) -> day.map { "${it.title}@${it.time}" } }.toSortedMap()
    }

    /** The days of the coming four weeks that fall on Monday or Thursday. */
    private fun CalendarState.mondaysAndThursdays() =
        (0..27).map { today.plus(DatePeriod(days = it)) }.filter { it.dayOfWeek == DayOfWeek.MONDAY || it.dayOfWeek == DayOfWeek.THURSDAY }

    /**
     * `scroll` must be false for buttons in dialogs, because `performScrollTo` throws for nodes
     * that are not inside a scrollable container.
     */
    private fun ComposeUiTest.click(text: String, substring: Boolean = false, scroll: Boolean = true) {
        onAllNodesWithText(text, substring).onLast().apply { if (scroll) performScrollTo() }.performClick()
        waitForIdle()
    }

    /** Opens the repeat sheet from the page's Repeat tile, types [rule] into its rule bar and continues. */
    private fun ComposeUiTest.repeatByRule(rule: String) {
        click("Repeat")
        // With no rule set, the sheet shows a dash. Double-clicking it in the unmerged tree turns
        // it into the rule bar.
        onAllNodesWithText("—", useUnmergedTree = true).onLast().performMouseInput { doubleClick() }
        waitForIdle()
        // The rule bar is the last editable field whose IME action is Done. Pressing Done applies
        // the typed rule before Continue is clicked.
        onAllNodes(hasSetTextAction() and hasImeAction(ImeAction.Done)).onLast().apply { performTextInput(rule); performImeAction() }
        waitForIdle()
        click("Continue")
    }

    @Test
    fun repeatSetWithTheSheetPutsTheEventOnEachRuleDay() = runComposeUiTest {
        val state = openPage("Swim" to null)
        // These are clicked in order to build a Mon and Thu weekly pattern through the manual
        // editor.
        listOf("Repeat", "Manual", "Add pattern", "Days of week", "Mon", "Thu", "Add", "Continue").forEach { click(it) }
        // Every Monday and Thursday in the window holds Swim at 09:30, and no other day holds
        // anything.
        assertEquals(state.mondaysAndThursdays().associateWith { listOf("Swim@09:30") }, fourWeeksOf(state))
    }

    @Test
    fun dateCancelledInTheOccurrencesEditorGoesFromThatDayOnly() = runComposeUiTest {
        // The page opens on the first Monday or Thursday strictly after today, so the cancelled
        // date is never today.
        val state = openPage("Swim" to "Mon, Thu", on = { s -> s.mondaysAndThursdays().first { it > s.today } })
        val cancelled = state.selectedEventDetail!!.second
        click("View & Edit Occurrences")
        // The occurrences editor labels each date with its ISO text, in the form yyyy-mm-dd.
        click(cancelled.day.toString())
        click("Continue")
        assertEquals((state.mondaysAndThursdays() - cancelled).associateWith { listOf("Swim@09:30") }, fourWeeksOf(state))
    }

    @Test
    fun ruleNamingAnEventWhoseRuleNamesItBackShowsTheLoopWarningAndIsNotSaved() = runComposeUiTest {
        // Gym's rule already names Hike. Giving Hike the rule "Event(Gym)" makes the two rules
        // name each other.
        val state = openPage("Hike" to null, "Gym" to "Event(Hike)")
        repeatByRule("Event(Gym)")
        onAllNodesWithText("Calendite needs Gym", substring = true).onFirst().assertExists()
        // Hike's rule stays empty, so the loop was refused rather than saved.
        assertEquals("", state.findRawEvent("hike")!!.dslRule)
    }

    @Test
    fun ruleNamingOnlySomeoneElsesEventAsksBeforeSavingAndSaveAnywayKeepsIt() = runComposeUiTest {
        // `prepare` gives Gym another owner id through the repository before the page opens, so
        // Gym is someone else's event.
        val state = openPage("Hike" to null, "Gym" to null) {
            val gym = findRawEvent("gym")!!
            repository.updateEvent(gym.startDate, gym.id, gym.copy(ownerId = "alice"))
        }
        repeatByRule("Event(Gym)")
        onAllNodesWithText("This Rule Can’t See It").onFirst().assertExists()
        // The rule is not saved while the question is still open.
        assertEquals("", state.findRawEvent("hike")!!.dslRule)
        click("Save Anyway", scroll = false)
        assertEquals("Event(Gym)", state.findRawEvent("hike")!!.dslRule)
    }

    @Test
    fun oneOccurrenceEditedFromItsPageReachesThisOneFromHereOnOrAll() = runComposeUiTest {
        // The page opens on the third matching day (index 2). The destructuring then names the
        // first and second matching days.
        val state = openPage("Swim" to "Mon, Thu", on = { s -> s.mondaysAndThursdays()[2] })
        val (first, second) = state.mondaysAndThursdays()
        // From here on: the third day's start typed as 11 o'clock moves it and every later day.
        onAllNodesWithText("START", useUnmergedTree = true).onFirst().performMouseInput { doubleClick() }
        waitForIdle()
        val fields = onAllNodes(hasSetTextAction())
        // The field written to is the second-to-last editable field. The expected 11:30 shows that
        // the minutes stay at 30 when 11 is typed there.
        fields[fields.fetchSemanticsNodes().size - 2].apply { performTextClearance(); performTextInput("11"); performKeyInput { pressKey(Key.Enter) } }
        waitForIdle()
        // This scope applies the 11 o'clock start to the third day and every later one, but not to
        // the first two days.
        click("This and Future Events", scroll = false)
        // This one: the first day's title changed in place.
        state.openEventDetail(state.findRawEvent("swim")!!, first)
        waitForIdle()
        onAllNodesWithText("Swim", useUnmergedTree = true).onLast().performMouseInput { doubleClick() }
        waitForIdle()
        onAllNodes(hasSetTextAction()).onFirst().apply { performTextClearance(); performTextInput("Swim (pool)"); performImeAction() }
        waitForIdle()
        // The scope button's label begins with "Just". It limits the rename to the first day.
        click("Just", substring = true, scroll = false)
        // All: the second day's editor opened for every event; the first day keeps its own title.
        state.openEventDetail(state.findRawEvent("swim")!!, second)
        waitForIdle()
        click("Edit")
        // Choosing the scope before the editor opens makes the title change reach every
        // occurrence.
        click("Every Event", scroll = false)
        onAllNodes(hasSetTextAction()).onFirst().apply { performTextClearance(); performTextInput("Laps") }
        click("Save Changes")
        // The option whose label contains "Keep" leaves the first day's own title in place, as the
        // expected map shows.
        click("Keep", substring = true, scroll = false)
        val expected = state.mondaysAndThursdays().associateWith { day ->
            listOf(if (day == first) "Swim (pool)@09:30" else if (day == second) "Laps@09:30" else "Laps@11:30")
        }
        assertEquals(expected, fourWeeksOf(state))
    }

    @Test
    fun repeatChangedOnALaterDayAsksFromWhenAndKeepsTheEarlierDays() = runComposeUiTest {
        // The page opens on the second matching day, so that day and everything after it is what
        // the "From" choice covers.
        val state = openPage("Swim" to "Mon, Thu", on = { s -> s.mondaysAndThursdays()[1] })
        val (first, second) = state.mondaysAndThursdays()
        click("REPEATS")
        onAllNodesWithText("Mon, Thu", useUnmergedTree = true).onLast().performMouseInput { doubleClick() }
        waitForIdle()
        onAllNodes(hasSetTextAction() and hasImeAction(ImeAction.Done)).onLast().apply { performTextClearance(); performTextInput("Fri"); performImeAction() }
        waitForIdle()
        click("Continue")
        // Choosing the option that begins with "From " applies Fri only from the opened date
        // onward.
        click("From ", substring = true, scroll = false)
        // Only Fridays after the second day are expected. For example, if today is a Monday, then
        // the first day is today, the second is Thursday, and the Fridays start the next day.
        val fridays = (0..27).map { state.today.plus(DatePeriod(days = it)) }.filter { it.dayOfWeek == DayOfWeek.FRIDAY && it > second }
        // The first day keeps its old Mon, Thu occurrence. The second day itself disappears,
        // because the new rule takes over from there.
        assertEquals((listOf(first) + fridays).associateWith { listOf("Swim@09:30") }, fourWeeksOf(state))
    }
}
