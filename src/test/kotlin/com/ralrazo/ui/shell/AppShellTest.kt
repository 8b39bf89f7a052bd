/*
 * Drives the app's shell in Compose UI tests on the JVM, each test building a new CalendarState
 * over an in-memory repository and rendering AppShell inside the light CalenditeTheme. Tests
 * change the state by clicking nav nodes found by test tag or by calling state methods directly.
 * They then wait for idle and check currentTab, showsMore or the text on screen. One test walks
 * every Tab entry, opening each the way the program reaches it, and collects the failures so that
 * one broken tab does not hide the others. Other tests cover an .ics file given at start, the sync
 * arrows' state description and hiding the help buttons.
 */
package com.ralrazo.ui.shell

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventInstance
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.previewIcsFileOnceCalendarShows
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import com.ralrazo.ui.new_event.NewEventTags
import kotlin.test.fail

@OptIn(ExperimentalTestApi::class)
class AppShellTest {

    /**
     * Marking setup as completed makes the shell start on Tab.Calendar; the .ics test below leaves
     * it unset and starts on Tab.SetupWizard instead.
     */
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

        // Licences is reached through the state, not a nav click, and the check below expects
        // showsMore to stay true for this page.
        state.navigateTo(Tab.Licences)
        waitForIdle()
        onNodeWithText("Licences", substring = true).assertExists()
        // Under More, the More place stays the selected one.
        assertEquals(true, state.showsMore)

        onNodeWithTag("nav.Calendar").performClick()
        waitForIdle()
        assertEquals(Tab.Calendar, state.currentTab)
        // Going back to the calendar clears showsMore, so the More item loses its selection.
        assertEquals(false, state.showsMore)
    }

    @Test
    fun monthViewShowsAnEventAddedThroughTheState() = runComposeUiTest {
        val state = setUpState()
        // The mode and the event are set before setContent, so the first composition already shows
        // the month with the event.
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
        // Polls for up to 5 seconds instead of asserting once; the substring match accepts any
        // label that contains "Dentist".
        waitUntil(timeoutMillis = 5_000) {
            onAllNodesWithText("Dentist", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * open relies on this event: it looks up the id "dentist" for the detail and group tabs.
     */
    private fun CalendarState.addDentist() = addEvent(
        id = "dentist",
        title = "Dentist visit",
        time = LocalTime(9, 30),
        date = today,
        duration = "1h",
        eventColour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT),
    )

    /** Puts the state on [tab] the way the program gets there. */
    private fun CalendarState.open(tab: Tab) {
        // Throws NullPointerException unless addDentist ran first, so every caller must add the
        // event before calling open.
        val dentist = findRawEvent("dentist")!!
        when (tab) {
            // Takes two steps: starting a new event and then confirming its kind and tags before
            // the state reaches Tab.NewEvent.
            Tab.NewEvent -> {
                startNewEvent(today)
                confirmNewEventChoices(CalendarItemKind.Event, NewEventTags.None)
            }
            Tab.NewEventGroup -> startCreatingEventGroup(NewEventTags.None)
            Tab.EventDetail -> openEventById("dentist", today)
            Tab.EventGroupDetail -> openEventGroup(dentist)
            // The rota detail is opened from inside an event group, so the group is opened first.
            Tab.RotaDetail -> { openEventGroup(dentist); openRotaDetail() }
            Tab.InnerEventDetail -> openInnerEventDetail(EventInstance(dentist, today), dentist)
            // An inline iCalendar text with one event gives the preview something to parse and
            // show.
            Tab.IcsImportPreview -> startIcsFileImportPreview(
                "BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:a1\nSUMMARY:Swim\nDTSTART:20260105T090000Z\n" +
                    "DTEND:20260105T100000Z\nEND:VEVENT\nEND:VCALENDAR\n",
            )
            Tab.ReceivedInvite -> openReceivedInvite("x")
            else -> navigateTo(tab)
        }
    }

    @Test
    fun everyTabOpensThroughTheShellWithoutFailing() {
        // Holds one line per failing tab, so all failures are reported together at the end.
        val failures = mutableListOf<String>()
        // One temporary directory backs the notes store of every tab's run.
        val notesRoot = kotlin.io.path.createTempDirectory("notes").toFile()
        for (tab in Tab.entries) {
            // runCatching wraps each UI test so that a tab's exception or failed assertion is
            // recorded and the loop moves on. Each failure keeps only the first line of its
            // message, for example "EventDetail: AssertionError: expected ...".
            runCatching {
                runComposeUiTest {
                    // Each tab gets a new state, so a tab never starts from where the previous tab
                    // left off.
                    val state = setUpState().apply { addDentist() }
                    setContent {
                        CalenditeTheme(darkTheme = false) { AppShell(state, EventNotesStore(notesRoot)) }
                    }
                    waitForIdle()
                    // Navigation happens only after the first waitForIdle, so the shell is already
                    // composed when the tab changes.
                    state.open(tab)
                    waitForIdle()
                    assertEquals(tab, state.currentTab)
                }
            }.onFailure { failures += "$tab: ${it::class.simpleName}: ${it.message?.lineSequence()?.firstOrNull()}" }
        }
        // Fails once, with one line per broken tab.
        if (failures.isNotEmpty()) fail(failures.joinToString("\n"))
    }

    @Test
    fun icsFileGivenAtStartOpensItsPreviewOnceTheCalendarShowsAndImports() = runComposeUiTest {
        // Setup is left unfinished here, so the shell starts on the setup wizard.
        val state = CalendarState(InMemoryEventRepository())
        // Turns today's ISO date into the compact form that a DATE value needs, for example
        // 2026-01-05 becomes 20260105.
        val day = state.today.toString().replace("-", "")
        val file = File.createTempFile("start", ".ics").apply {
            // Writes two all-day events, Swim and Choir, that share the category Hobby.
            writeText("BEGIN:VCALENDAR\n" + listOf("Swim", "Choir").joinToString("") {
                "BEGIN:VEVENT\nUID:$it\nSUMMARY:$it\nCATEGORIES:Hobby\nDTSTART;VALUE=DATE:$day\nEND:VEVENT\n"
            } + "END:VCALENDAR\n")
        }
        setContent {
            CalenditeTheme(darkTheme = false) { AppShell(state) }
            // Keyed on state, so the effect starts once. The check below shows that the preview
            // has not opened while the wizard is on screen.
            LaunchedEffect(state) { previewIcsFileOnceCalendarShows(state, file.path) }
        }
        waitForIdle()
        assertEquals(Tab.SetupWizard, state.currentTab)
        // Only after the state moves to the calendar is the preview expected to open.
        state.navigateTo(Tab.Calendar)
        waitUntil(timeoutMillis = 5_000) { state.currentTab == Tab.IcsImportPreview }
        onNodeWithText("Import").performClick()
        waitUntil(timeoutMillis = 5_000) { state.currentTab == Tab.Calendar }
        for (title in listOf("Swim", "Choir")) waitUntil(timeoutMillis = 5_000) {
            onAllNodesWithText(title, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // The CATEGORIES value is expected to be imported as a tag named Hobby.
        assertEquals(true, state.tags.any { it.name == "Hobby" })
    }

    @Test
    fun syncArrowsTurnWhileTheSyncRuns() = runComposeUiTest {
        // Stays incomplete until the test completes it, which keeps the sync running so its
        // in-progress state can be observed.
        val sync = CompletableDeferred<Unit>()
        setContent {
            CalenditeTheme(darkTheme = false) {
                // Replaces LocalSyncNow with a suspending lambda, so ShellSyncArrows is tested
                // alone, without the full shell.
                CompositionLocalProvider(LocalSyncNow provides { sync.await() }) { ShellSyncArrows() }
            }
        }
        val arrows = onNodeWithContentDescription("Sync Now").assertIsEnabled()
        arrows.performClick()
        // While the lambda is suspended on the deferred, the arrows report the state description
        // "Syncing".
        arrows.assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Syncing"))
        sync.complete(Unit)
        waitForIdle()
        // After the sync finishes, the state description is removed entirely rather than set to
        // another value.
        arrows.assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.StateDescription))
    }

    @Test
    fun hidingTheHelpButtonsTakesThemAwayAtOnce() = runComposeUiTest {
        val state = setUpState()
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        onNodeWithTag("nav.More").performClick()
        waitForIdle()
        // Uses the Boolean result as an assertion: fail runs only when no "?" node exists.
        onAllNodesWithText("?").fetchSemanticsNodes().isNotEmpty() || fail("no help button")
        // performScrollTo brings the option into view first, because the More page scrolls.
        onNodeWithText("Hide Help Buttons").performScrollTo().performClick()
        waitForIdle()
        // Checked after a single idle wait, so the buttons must disappear without any further
        // navigation.
        assertEquals(0, onAllNodesWithText("?").fetchSemanticsNodes().size)
    }
}
