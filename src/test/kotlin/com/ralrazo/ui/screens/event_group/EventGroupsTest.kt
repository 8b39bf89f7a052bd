package com.ralrazo.ui.screens.event_group

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.EventRelation
import com.ralrazo.ui.shell.AppShell
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.LocalTime

@OptIn(ExperimentalTestApi::class)
class EventGroupsTest {
    /** Runs the wizard from the tag step: group "Nursing" with shifts "Early" and "Late", nothing on the rota. */
    private fun ComposeUiTest.createGroup(): CalendarState {
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.startNewEvent(state.today)
        waitForIdle()
        onNodeWithText("Event group").performClick()
        waitForIdle()
        assertEquals(Tab.NewEventGroup, state.currentTab)
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Nursing")
        fields[1].performTextInput("Early")
        waitForIdle()
        onAllNodes(hasSetTextAction()).onLast().performTextInput("Late")
        onNodeWithText("Continue").performScrollTo().performClick()
        waitForIdle()
        onNodeWithText("Continue").performScrollTo().performClick()
        waitForIdle()
        onNodeWithText("Next Shift").performScrollTo().performClick()
        waitForIdle()
        onAllNodesWithText("Add Shift").onLast().performScrollTo().performClick()
        waitForIdle()
        onNodeWithText("Finish").performScrollTo().performClick()
        waitForIdle()
        return state
    }

    private fun CalendarState.saved() = repository.getAllRawEvents().map { it.title to it.relation }.toSet()

    @Test
    fun groupCreatedThroughTheWizardIsSavedAndOpened() = runComposeUiTest {
        val state = createGroup()
        assertEquals(
            setOf("Nursing" to EventRelation.GroupBase, "Early" to EventRelation.Variant, "Late" to EventRelation.Variant),
            state.saved(),
        )
        assertEquals(Tab.EventGroupDetail, state.currentTab)
    }

    @Test
    fun shiftRenamedInTheEditShiftsSheet() = runComposeUiTest {
        val state = createGroup()
        onAllNodesWithText("Edit")[0].performScrollTo().performClick()
        waitForIdle()
        onNode(hasSetTextAction() and hasText("Early")).performTextReplacement("Dawn")
        onNodeWithText("Continue").performScrollTo().performClick()
        waitForIdle()
        assertEquals(setOf("Nursing", "Dawn", "Late"), state.saved().map { it.first }.toSet())
    }

    @Test
    fun cancelOnTheGroupsAddShiftFormReturnsToTheGroup() = runComposeUiTest {
        val state = createGroup()
        val group = state.selectedEventGroup!!
        // An event page opened earlier, then left by the side navigation.
        state.addEvent(id = "swim", title = "Swim", time = LocalTime(9, 0), date = state.today, duration = "1h", eventColour = group.eventColour)
        state.openEventDetail(state.findRawEvent("swim")!!, state.today)
        state.navigateTo(Tab.Calendar)
        state.openEventGroupById(group.id)
        waitForIdle()
        onAllNodesWithText("+ Add").onFirst().performScrollTo().performClick()
        waitForIdle()
        assertEquals(Tab.NewEvent, state.currentTab)
        onNodeWithText("Cancel").performScrollTo().performClick()
        waitForIdle()
        assertEquals(Tab.EventGroupDetail, state.currentTab)
    }

    @Test
    fun detailedRotaOpensFromTheGroupAndReturns() = runComposeUiTest {
        val state = createGroup()
        onNodeWithText("See detailed view").performScrollTo().performClick()
        waitForIdle()
        assertEquals(Tab.RotaDetail, state.currentTab)
        onNodeWithText("Done").performClick()
        waitForIdle()
        assertEquals(Tab.EventGroupDetail, state.currentTab)
    }

    @Test
    fun deletingTheGroupTakesItsShifts() = runComposeUiTest {
        val state = createGroup()
        onAllNodesWithText("Delete").onLast().performScrollTo().performClick()
        waitForIdle()
        onNodeWithText("Delete All").performClick()
        waitForIdle()
        assertEquals(emptySet(), state.saved())
    }
}
