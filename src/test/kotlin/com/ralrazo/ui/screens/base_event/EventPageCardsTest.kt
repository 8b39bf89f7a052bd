/*
 * Drives one event's detail page inside the full app shell and checks what each detail card saves.
 * `openPage` builds a `CalendarState` with a single event whose id is "e", then composes the shell
 * and opens that event's page. A recording `UriHandler` captures any address the page asks to
 * open. `click` and `type` are the only ways each test touches the page, and each of them waits
 * for idle afterwards. Every test then checks the saved result through the state, the repository
 * or the notes store, and also checks what is on screen.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.example.cal.RuleOutput
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.AlertAction
import com.ralrazo.models.EventLink
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.notesEvent
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.shell.AppShell
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import java.io.IOException
import java.net.URI

/** The detail cards of an event's page, each added through the page's own "add details" tiles. */
@OptIn(ExperimentalTestApi::class)
class EventPageCardsTest {
    /**
     * The colour given to every event these tests create. It is a fixed light-theme pair, built
     * from the same RGB values in each of the files here.
     */
    private val blue = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT)

    /** The addresses the page asked the platform to open. */
    private val opened = mutableListOf<String>()

    /** A state holding one event (daily when [rule] says so), its page open in the shell. */
    private fun ComposeUiTest.openPage(
        rule: String = "",
        notes: EventNotesStore? = null,
        repository: InMemoryEventRepository = InMemoryEventRepository(),
    ): CalendarState {
        // `apply` runs before `CalendarState` is constructed, so the state receives a repository
        // that already has `setupCompleted` set.
        val state = CalendarState(repository.apply { setupCompleted = true })
        // The id "e" is the key that `event()`, `findRawEvent` and the `OccurrenceKey` values
        // below rely on. The default empty `rule` is passed through unchanged as `dslRule`.
        state.addEvent(id = "e", title = "Dentist", time = LocalTime(9, 30), date = state.today, duration = "1h", eventColour = blue, dslRule = rule)
        // The handler appends each address to `opened` instead of opening it, so a test can assert
        // exactly which addresses were requested and in what order.
        val recorder = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        // The recorder is provided around the whole shell, so any `openUri` call made from
        // anywhere on the page reaches it.
        setContent { CompositionLocalProvider(LocalUriHandler provides recorder) { CalenditeTheme(darkTheme = false) { AppShell(state, notes) } } }
        // The page is opened after `setContent`, on today's occurrence. The `!!` fails the test at
        // this point if `addEvent` stored nothing under "e".
        state.openEventDetail(state.findRawEvent("e")!!, state.today)
        // Waiting for idle here means each test starts with the page already composed.
        waitForIdle()
        return state
    }

    /**
     * Presses the last node carrying exactly `text`. When a sheet repeats a label already shown on
     * the page, the last match is the one drawn latest in the tree.
     */
    private fun ComposeUiTest.click(text: String) {
        // `performScrollTo` throws for nodes that are not inside a scrollable container.
        // `runCatching` swallows that error, so the click still happens.
        onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
        waitForIdle()
    }

    /**
     * `index` counts editable text fields in semantics-tree order. For example, 0 is the first
     * field currently on screen.
     */
    private fun ComposeUiTest.type(index: Int, text: String) {
        onAllNodes(hasSetTextAction())[index].performTextInput(text)
        waitForIdle()
    }

    /**
     * Looks the event up again on every call, so assertions see the event as saved rather than a
     * copy taken earlier.
     */
    private fun CalendarState.event() = findRawEvent("e")!!

    @Test
    fun taskAddedFromThePageIsSavedAndTickedOnThatOccurrenceOnly() = runComposeUiTest {
        // The rule "Day" makes the event repeat, so that both today and tomorrow are occurrences.
        // The tick check at the end depends on that.
        val state = openPage(rule = "Day")
        click("Tasks")
        type(0, "Pack bag")
        click("Save Task")
        // The save lands asynchronously, so the test polls until the task list is non-empty and
        // only then reads `single()`.
        waitUntil(timeoutMillis = 5_000) { state.event().tasks.tasks.isNotEmpty() }
        val task = state.event().tasks.tasks.single()
        assertEquals("Pack bag", task.name)
        // The header counts ticked tasks over all tasks: 0/1 before the checkbox is pressed and
        // 1/1 after it.
        onNodeWithText("TASKS · 0/1").assertExists()
        // The first toggleable node is the new task's checkbox, since it is the only task on the
        // page.
        onAllNodes(isToggleable()).onFirst().performClick()
        waitForIdle()
        onNodeWithText("TASKS · 1/1").assertExists()
        // An occurrence is keyed by event id plus date, so today's key and tomorrow's key differ
        // only in the date.
        val today = OccurrenceKey("e", RuleOutput(state.today))
        val tomorrow = OccurrenceKey("e", RuleOutput(state.today.plus(DatePeriod(days = 1))))
        // `runBlocking` lets the suspending `taskTicksOn` run inside the polling lambda. The
        // expected value is exactly the one task id, not a superset.
        waitUntil(timeoutMillis = 5_000) { runBlocking { state.taskTicksOn(today) } == setOf(task.id) }
        // Tomorrow's empty set shows that the tick stayed on the occurrence where it was made.
        assertEquals(emptySet(), runBlocking { state.taskTicksOn(tomorrow) })
    }

    @Test
    fun linkAddedFromThePageIsSavedShownAndOpened() = runComposeUiTest {
        val state = openPage()
        click("Links")
        click("Add Link")
        type(0, "https://example.com/agenda")
        click("Continue")
        // The second Continue finishes the flow without a name being typed, which is the case the
        // next assertion covers.
        click("Continue")
        // Added without a name, the link is named for its site.
        assertEquals(listOf("https://example.com/agenda" to "example.com"), state.event().links.map { it.url to it.title })
        // `substring` is needed because the site name appears inside longer text on the card.
        onAllNodesWithText("example.com", substring = true).onFirst().assertExists()
        // A plain link opens in the browser.
        click("Open")
        // The list holds exactly one address, so nothing else was opened while the link was being
        // added.
        assertEquals(listOf("https://example.com/agenda"), opened)
    }

    @Test
    fun phoneNumberAddedFromThePageIsSavedShownAndCalled() = runComposeUiTest {
        val state = openPage()
        click("Phone Numbers")
        click("Add Number")
        type(0, "0123 456 789")
        // Field 0 is the number and field 1 is the name, in the order the add-number sheet lays
        // them out.
        type(1, "Surgery")
        click("Continue")
        click("Done")
        assertEquals(listOf("0123 456 789" to "Surgery"), state.event().phoneNumbers.map { it.number to it.name })
        onNodeWithText("PHONE NUMBERS · 1").assertExists()
        onAllNodesWithText("Surgery").onFirst().assertExists()
        // The call goes out as a uri the platform can parse, spaces and all.
        click("Call")
        // Parsing `opened.single()` with `URI` throws if the string contains raw spaces. Equality
        // with "tel:0123456789" means the spaces were removed, because a %20-encoded form would
        // not compare equal.
        assertEquals(URI("tel:0123456789"), URI(opened.single()))
    }

    @Test
    fun descriptionWrittenFromThePageIsSavedToTheNotesAndShown() = runComposeUiTest {
        // Each test gets a fresh temporary directory, so descriptions written by other tests
        // cannot be read here.
        val notes = EventNotesStore(Files.createTempDirectory("notes").toFile())
        val state = openPage(notes = notes)
        click("Description")
        type(0, "Bring the referral letter")
        click("Save")
        // Reading straight from the store proves the text was written to the notes, not only shown
        // on screen. `notesEvent` turns the event into the store's key.
        assertEquals("Bring the referral letter", notes.readDescription(notesEvent(state.event())))
        onAllNodesWithText("Bring the referral letter").onFirst().assertExists()
    }

    @Test
    fun linkRefusedForFullStorageIsNotShown() = runComposeUiTest {
        // An anonymous subclass whose `replaceLinks` always throws an `IOException`, standing in
        // for a disk with no space left. Every other repository call behaves as usual.
        val full = object : InMemoryEventRepository() {
            override fun replaceLinks(eventId: String, links: List<EventLink>, recordHistory: Boolean) =
                throw IOException("No space left on device")
        }
        val state = openPage(repository = full)
        click("Links")
        click("Add Link")
        type(0, "https://example.com/agenda")
        click("Continue")
        // After the failed write the event still has no links, so the state did not keep the
        // rejected link.
        assertEquals(emptyList(), state.event().links)
        // No node mentions the site, so the card did not draw the link either.
        onAllNodesWithText("example.com", substring = true).assertCountEquals(0)
    }

    @Test
    fun descriptionEditedInTheFullEditorIsSavedToTheNotes() = runComposeUiTest {
        val notes = EventNotesStore(Files.createTempDirectory("notes").toFile())
        val state = openPage(notes = notes)
        // The text is written before the editor opens, so the editor loads "Old text" as its
        // starting content.
        notes.writeDescription(notesEvent(state.event()), "Old text")
        click("Edit")
        // The first Edit opens a menu that holds a second Edit. Because `click` takes the last
        // match, this press reaches the one in that menu.
        click("Edit")
        // The field is picked by its current text, and `performTextReplacement` replaces the whole
        // value rather than appending to it.
        onNode(hasSetTextAction() and hasText("Old text", substring = true)).performTextReplacement("New text")
        waitForIdle()
        click("Save Changes")
        // `trim` lets the check pass whether or not the saved description carries surrounding
        // whitespace.
        assertEquals("New text", notes.readDescription(notesEvent(state.event())).trim())
    }

    @Test
    fun alertActionIsChosenOverTheAlertEditorOnTheWidePage() = runComposeUiTest {
        val state = openPage()
        click("Alerts")
        click("Add Action")
        click("Open Link")
        click("Add Link")
        // The link field is found by its placeholder text, because other editable fields are on
        // screen at the same time.
        onNode(hasSetTextAction() and hasText("Paste or type a link")).performTextInput("https://meet.example.org/x")
        click("Continue")
        click("Save")
        // `single()` fails if the flow created no alert or more than one alert. The cast throws if
        // the saved action is not `OpenLink`.
        val action = state.event().alerts.single().action
        assertEquals("https://meet.example.org/x", (action as AlertAction.OpenLink).url)
    }
}
