/*
 * Creates notes from an event's detail page inside the shell and checks them in an EventNotesStore
 * kept in a new temporary directory per test. Each test adds a gym event and opens its detail
 * page, then composes the shell with the store and fills the notes form. It then reads the store
 * back directly. The first test looks for a single whole-event note; the second looks for a
 * repeating master that keeps its template and an occurrence copy with the template filled in.
 */
package com.ralrazo.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.NotesEvent
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.shell.AppShell
import kotlinx.datetime.LocalTime
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class NotesTest {
    @Test
    fun aNoteMadeOnTheEventPageIsWrittenAndListedThere() = runComposeUiTest {
        // A fresh temporary directory keeps other tests' notes out of listWholeEventNotes, so
        // single() sees only this note.
        val store = EventNotesStore(Files.createTempDirectory("notes").toFile())
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        state.addEvent(
            id = "gym", title = "Gym", time = LocalTime(7, 0), date = state.today, duration = "1h",
            eventColour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT),
        )
        // The detail page is opened before setContent, so the shell starts on this event's page.
        state.openEventDetail(state.findRawEvent("gym")!!, state.today)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state, store) } }

        onAllNodesWithText("Notes").onFirst().performScrollTo().performClick()
        // The fields are found by the text they show while empty: Title and a Write the note
        // prompt.
        onNode(hasSetTextAction() and hasText("Title")).performTextInput("Packing list")
        onNode(hasSetTextAction() and hasText("Write the note", substring = true)).performTextInput("towel")
        onNodeWithText("Create").performClick()
        waitForIdle()

        val note = store.listWholeEventNotes(NotesEvent("gym", "Gym")).single()
        assertTrue("towel" in note.rawMarkdown, note.rawMarkdown)
        // The store is checked straight after Create, but the list on the page is waited for
        // separately, up to five seconds.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Packing list", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aRepeatingNoteFillsInItsVariablesForTheOccurrence() = runComposeUiTest {
        val store = EventNotesStore(Files.createTempDirectory("notes").toFile())
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        // dslRule Day makes the event a repeating one, so the note has occurrences to be filled in
        // for.
        state.addEvent(
            id = "gym", title = "Gym", time = LocalTime(7, 0), date = state.today, duration = "1h", dslRule = "Day",
            eventColour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT),
        )
        state.openEventDetail(state.findRawEvent("gym")!!, state.today)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state, store) } }

        onAllNodesWithText("Notes").onFirst().performScrollTo().performClick()
        onNodeWithText("Repeating").performClick()
        onNode(hasSetTextAction() and hasText("Title")).performTextInput("Log")
        onNode(hasSetTextAction() and hasText("Write the note", substring = true)).performTextInput("{{ event.title }} on {{ date.iso }}")
        onNodeWithText("Create").performClick()
        waitForIdle()

        val event = NotesEvent("gym", "Gym")
        assertTrue("{{ event.title }}" in store.listRepeatingMasters(event).single().rawMarkdown)
        // The first forward occurrence is expected to fall on today, so the filled copy reads Gym
        // on today's date in ISO form, which is how LocalDate prints.
        val copy = store.listOccurrenceNotes(event, store.listForwardOccurrences(event).first(), null).single()
        assertTrue("Gym on ${state.today}" in copy.rawMarkdown, copy.rawMarkdown)
    }
}
