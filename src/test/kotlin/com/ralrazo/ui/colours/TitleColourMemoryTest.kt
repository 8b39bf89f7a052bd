/*
 * Tests the title colour memory. Picks recorded with recordPick are stored in a JSON file, and
 * LearnedTitleColourModel suggests a colour for a new title from the words of earlier ones. The
 * first test goes through the app shell to the Colours settings page and removes a learned entry
 * there. The second checks how certain and plain picks rank and that the memory reads back from
 * its file. TitleColours holds the settings and model outside any instance, so tearDown clears
 * both and deletes the file.
 */
package com.ralrazo.ui.colours

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.ui.shell.AppShell
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class TitleColourMemoryTest {

    /**
     * A temp file name whose file is deleted at once, so the memory starts with no file.
     */
    private val file = File.createTempFile("title-colours", ".json").also { it.delete() }
    private val memory = TitleColourMemory { file }
    private val red = Colour(200, 30, 30)
    private val blue = Colour(30, 30, 200)

    @AfterTest
    fun tearDown() {
        TitleColours.settings = null
        TitleColours.model = null
        file.delete()
    }

    @Test
    fun aPickedColourIsListedOnTheColoursPageAndRemovingItForgetsIt() = runComposeUiTest {
        TitleColours.settings = memory
        TitleColours.model = LearnedTitleColourModel(memory)
        // As a save does when the user picked the colour.
        TitleColours.settings?.recordPick("Dentist", red, certain = true)
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.navigateTo(Tab.Settings)
        waitForIdle()
        onNodeWithText("Colours").performClick()
        waitForIdle()
        onNodeWithText("Dentist").assertExists()
        // The lookup matches lower-case dentist to the Dentist pick.
        assertEquals(red, runBlocking { TitleColours.model?.suggest("dentist") }?.main)

        // Removing the entry also forgets it for the model, so suggest gives null.
        onNodeWithText("Remove").performClick()
        waitForIdle()
        onNodeWithText("Dentist").assertDoesNotExist()
        assertNull(runBlocking { TitleColours.model?.suggest("Dentist") })
    }

    @Test
    fun theLatestCertainPickLeadsAndOtherPicksAreAlternatives() = runBlocking {
        val model = LearnedTitleColourModel(memory)
        // Red is a certain pick, and the blue pick uses the default of recordPick.
        memory.recordPick("Team lunch", red, certain = true)
        memory.recordPick("Lunch", blue)
        // Red leads as the certain pick and blue is the alternative. The title shares only the
        // word lunch with both picks.
        assertEquals(TitleColourSuggestion(red, listOf(blue)), model.suggest("lunch with Sam"))
        // learned groups picks by lower-case word, and lunch lists both titles in pick order.
        assertEquals(listOf("Team lunch", "Lunch"), memory.learned().single { it.word == "lunch" }.events)
        // A title that shares no learned word gets null.
        assertNull(model.suggest("Gym"))
        // The memory is read back from its file.
        assertEquals(red, LearnedTitleColourModel(TitleColourMemory { file }).suggest("team")?.main)
    }
}
