package com.ralrazo.ui.shell

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import com.ralrazo.ui.new_event.NewEventTags
import kotlin.test.fail

@OptIn(ExperimentalTestApi::class)
class AppShellTest {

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

        state.navigateTo(Tab.Licences)
        waitForIdle()
        onNodeWithText("Licences", substring = true).assertExists()
        // Under More, the More place stays the selected one.
        assertEquals(true, state.showsMore)

        onNodeWithTag("nav.Calendar").performClick()
        waitForIdle()
        assertEquals(Tab.Calendar, state.currentTab)
        assertEquals(false, state.showsMore)
    }

    @Test
    fun monthViewShowsAnEventAddedThroughTheState() = runComposeUiTest {
        val state = setUpState()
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
        waitUntil(timeoutMillis = 5_000) {
            onAllNodesWithText("Dentist", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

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
        val dentist = findRawEvent("dentist")!!
        when (tab) {
            Tab.NewEvent -> {
                startNewEvent(today)
                confirmNewEventChoices(CalendarItemKind.Event, NewEventTags.None)
            }
            Tab.NewEventGroup -> startCreatingEventGroup(NewEventTags.None)
            Tab.EventDetail -> openEventById("dentist", today)
            Tab.EventGroupDetail -> openEventGroup(dentist)
            Tab.RotaDetail -> { openEventGroup(dentist); openRotaDetail() }
            Tab.InnerEventDetail -> openInnerEventDetail(EventInstance(dentist, today), dentist)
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
        val failures = mutableListOf<String>()
        val notesRoot = kotlin.io.path.createTempDirectory("notes").toFile()
        for (tab in Tab.entries) {
            runCatching {
                runComposeUiTest {
                    val state = setUpState().apply { addDentist() }
                    setContent {
                        CalenditeTheme(darkTheme = false) { AppShell(state, EventNotesStore(notesRoot)) }
                    }
                    waitForIdle()
                    state.open(tab)
                    waitForIdle()
                    assertEquals(tab, state.currentTab)
                }
            }.onFailure { failures += "$tab: ${it::class.simpleName}: ${it.message?.lineSequence()?.firstOrNull()}" }
        }
        if (failures.isNotEmpty()) fail(failures.joinToString("\n"))
    }
}
