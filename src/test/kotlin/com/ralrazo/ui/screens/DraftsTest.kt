package com.ralrazo.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.ui.shell.AppShell
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class DraftsTest {
    /** Starts a new event, types [title] and leaves the form for the Drafts page through More. */
    private fun ComposeUiTest.leaveHalfFilledForm(title: String = "Dentist"): CalendarState {
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.startNewEvent(state.today)
        waitForIdle()
        onNodeWithText("Continue").performClick()
        waitForIdle()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput(title)
        waitForIdle()
        onNodeWithTag("nav.More").performClick()
        waitForIdle()
        onNodeWithText("Drafts").performClick()
        waitForIdle()
        assertEquals(Tab.Drafts, state.currentTab)
        return state
    }

    @Test
    fun leftFormIsResumedFromDraftsWithItsValues() = runComposeUiTest {
        val state = leaveHalfFilledForm()
        onNodeWithText("Dentist").performClick()
        waitForIdle()
        assertEquals(Tab.NewEvent, state.currentTab)
        onNode(hasSetTextAction() and hasText("Dentist")).assertExists()
        onNodeWithText("Create Event").performScrollTo().performClick()
        waitForIdle()
        assertEquals(listOf("Dentist"), state.repository.getAllRawEvents().map { it.title })
        assertEquals(emptyList(), state.draftBook.all)
    }

    @Test
    fun removedDraftComesBackWithUndo() = runComposeUiTest {
        val state = leaveHalfFilledForm()
        onNodeWithContentDescription("Remove Dentist").performClick()
        waitForIdle()
        assertEquals(emptyList(), state.draftBook.all)
        onNodeWithText("Dentist removed.").assertExists()
        onNodeWithText("Undo").performClick()
        waitForIdle()
        assertEquals(listOf("Dentist"), state.draftBook.all.map { it.title })
    }
}
