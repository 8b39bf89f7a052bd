package com.ralrazo.ui.new_event

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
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
class NewEventFlowTest {
    private fun newState() = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })

    @Test
    fun createsAnEventThroughTheTagStepAndTheForm() = runComposeUiTest {
        val state = newState()
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.startNewEvent(state.today)
        waitForIdle()
        onNodeWithText("Continue").performClick()
        waitForIdle()
        assertEquals(Tab.NewEvent, state.currentTab)
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Dentist")
        onNodeWithText("Create Event").performScrollTo().performClick()
        waitForIdle()
        assertEquals(listOf("Dentist"), state.repository.getAllRawEvents().map { it.title })
    }
}
