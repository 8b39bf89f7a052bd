/*
 * Drives the event-group flows in the full app shell: making a group with its shifts through the
 * wizard, then renaming, recolouring, painting rota days, opening the detailed rota and deleting.
 * makeGroupInWizard is also used by the shift-edit tests. It takes a fresh state from the
 * new-event tag step to the finished group page, where most tests here begin, and its onRota
 * lambda lets a test paint days before Finish. Outcomes are read from the repository, mostly as
 * sets of title and relation pairs, so order and duplicates do not count.
 */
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
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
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
        // A fresh in-memory repository for each test, so records from other tests are never
        // present.
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        makeGroupInWizard(state, "Early", "Late")
        return state
    }

    /**
     * A Set, so each title and EventRelation pair counts once, whatever the order of the saved
     * records.
     */
    private fun CalendarState.saved() = repository.getAllRawEvents().map { it.title to it.relation }.toSet()

    @Test
    fun groupCreatedThroughTheWizardIsSavedAndOpened() = runComposeUiTest {
        val state = createGroup()
        assertEquals(
            setOf("Nursing" to EventRelation.GroupBase, "Early" to EventRelation.Variant, "Late" to EventRelation.Variant),
            state.saved(),
        )
        // The wizard ends on the new group's page.
        assertEquals(Tab.EventGroupDetail, state.currentTab)
    }

    @Test
    fun shiftRenamedInTheEditShiftsSheet() = runComposeUiTest {
        val state = createGroup()
        // The first Edit on the group page opens the shifts sheet. It is scrolled into view before
        // the click.
        onAllNodesWithText("Edit")[0].performScrollTo().performClick()
        waitForIdle()
        // The editable field holding Early is replaced, so the saved titles must then show Dawn in
        // its place.
        onNode(hasSetTextAction() and hasText("Early")).performTextReplacement("Dawn")
        onNodeWithText("Continue").performScrollTo().performClick()
        waitForIdle()
        assertEquals(setOf("Nursing", "Dawn", "Late"), state.saved().map { it.first }.toSet())
    }

    @Test
    fun cancelOnTheGroupsAddShiftFormReturnsToTheGroup() = runComposeUiTest {
        val state = createGroup()
        // The wizard's group is the selected one, and its colour is reused for the extra event.
        val group = state.selectedEventGroup!!
        // An event page opened earlier, then left by the side navigation.
        state.addEvent(id = "swim", title = "Swim", time = LocalTime(9, 0), date = state.today, duration = "1h", eventColour = group.eventColour)
        // Opening Swim's page and then leaving by navigation leaves an earlier event page behind.
        // Cancel must still return to the group.
        state.openEventDetail(state.findRawEvent("swim")!!, state.today)
        state.navigateTo(Tab.Calendar)
        state.openEventGroupById(group.id)
        waitForIdle()
        // The first + Add on the group page opens the new-event form for a shift.
        onAllNodesWithText("+ Add").onFirst().performScrollTo().performClick()
        waitForIdle()
        assertEquals(Tab.NewEvent, state.currentTab)
        onNodeWithText("Cancel").performScrollTo().performClick()
        waitForIdle()
        assertEquals(Tab.EventGroupDetail, state.currentTab)
    }

    @Test
    fun fiveRotaDaysPaintedOneAfterAnotherOnTheGroupPage() = runComposeUiTest {
        val state = createGroup()
        // One day at a time: the 10th is pointed at, and each press of Late's key (the one
        // before Off) fills a day and moves on.
        onNodeWithText("10").performScrollTo().performClick()
        // Each press hits the key left of Off; with Early then Late, that key is Late.
        repeat(5) {
            // x = -width / 2 is half of Off's own width to the left of its left edge, at its
            // vertical centre, which lands on the key just before it.
            onNodeWithText("Off").performScrollTo().performTouchInput { click(Offset(-width / 2f, centerY)) }
            waitForIdle()
        }
        val late = state.repository.getAllRawEvents().first { it.title == "Late" }
        // Days 10 to 14 of today's month, sorted, must be exactly Late's occurrences. Every month
        // has those days.
        assertEquals((10..14).map { LocalDate(state.today.year, state.today.month, it) }, state.shiftOccurrences(late).sorted())
    }

    /** Double-taps the group's title [from], types [to] and confirms. */
    private fun ComposeUiTest.renameGroup(from: String, to: String) {
        // A double tap on the title turns it into an editable field holding the same text.
        onNodeWithText(from).performTouchInput { doubleClick() }
        waitForIdle()
        onNode(hasSetTextAction() and hasText(from)).performTextReplacement(to)
        // The IME action on the field now holding the new name confirms the rename.
        onNode(hasSetTextAction() and hasText(to)).performImeAction()
        waitForIdle()
    }

    @Test
    fun groupRenamedTwiceAndABlankNameRefused() = runComposeUiTest {
        val state = createGroup()
        renameGroup("Nursing", "Ward A")
        // The blank name is typed and confirmed like any other, yet both the saved group and the
        // title on screen stay Ward A.
        renameGroup("Ward A", "  ")
        assertEquals(
            setOf("Ward A" to EventRelation.GroupBase, "Early" to EventRelation.Variant, "Late" to EventRelation.Variant),
            state.saved(),
        )
        onNodeWithText("Ward A").assertExists()
    }

    @Test
    fun shiftColourChangedInTheEditShiftsSheet() = runComposeUiTest {
        val state = createGroup()
        onAllNodesWithText("Edit")[0].performScrollTo().performClick()
        waitForIdle()
        // The colour dot sits just before the shift's name.
        onNode(hasSetTextAction() and hasText("Late")).performTouchInput { click(Offset(-21.dp.toPx(), centerY)) }
        waitForIdle()
        // Double-tapping the hex label makes it editable. The last editable field is then the hex
        // entry.
        onNodeWithText("#", substring = true).performTouchInput { doubleClick() }
        waitForIdle()
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement("FF0000")
        // Done closes the colour choice, then Continue saves the sheet.
        onAllNodesWithText("Done").onLast().performClick()
        onNodeWithText("Continue").performScrollTo().performClick()
        waitForIdle()
        val late = state.repository.getAllRawEvents().first { it.title == "Late" }
        // The light colour's hex is checked with its leading #.
        assertEquals("#FF0000", late.eventColour.lightColour.hexRgb)
    }

    @Test
    fun detailedRotaOpensFromTheGroupAndReturns() = runComposeUiTest {
        val state = createGroup()
        // See detailed view switches to the RotaDetail tab, and its Done returns to the group
        // page.
        onNodeWithText("See detailed view").performScrollTo().performClick()
        waitForIdle()
        assertEquals(Tab.RotaDetail, state.currentTab)
        onNodeWithText("Done").performClick()
        waitForIdle()
        assertEquals(Tab.EventGroupDetail, state.currentTab)
    }

    @Test
    fun dragInsideADayBelowTheFirstWeekPaintsThatDay() = runComposeUiTest {
        // Built here rather than through createGroup because rotaEntersByDay must be false for
        // this drag-painting test.
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true; rotaEntersByDay = false })
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        // Early, the first shift, is the brush; the 15th is never in the month's first week.
        makeGroupInWizard(state, "Early", "Late") {
            // The swipe runs 2 px inside the 15th's left and right edges, so the whole drag stays
            // within that one day.
            onNodeWithText("15").performScrollTo().performTouchInput { swipe(centerLeft + Offset(2f, 0f), centerRight - Offset(2f, 0f)) }
            waitForIdle()
        }
        val early = state.repository.getAllRawEvents().first { it.title == "Early" }
        // Only the 15th is painted with Early.
        assertEquals(listOf(LocalDate(state.today.year, state.today.month, 15)), state.shiftOccurrences(early).sorted())
    }

    @Test
    fun deletingTheGroupTakesItsShifts() = runComposeUiTest {
        val state = createGroup()
        // The last Delete on the page is pressed. Delete All then removes the group and every
        // shift, leaving no records.
        onAllNodesWithText("Delete").onLast().performScrollTo().performClick()
        waitForIdle()
        onNodeWithText("Delete All").performClick()
        waitForIdle()
        assertEquals(emptySet(), state.saved())
    }
}

/**
 * Runs the group wizard from the shell's tag step: group "Nursing" with [shifts], on the rota only
 * what [onRota] paints, finished on the group page.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.makeGroupInWizard(state: CalendarState, vararg shifts: String, onRota: ComposeUiTest.() -> Unit = {}) {
    // Starts a new event for today. Choosing Event group must switch to the NewEventGroup tab,
    // which is asserted before any typing.
    state.startNewEvent(state.today)
    waitForIdle()
    onNodeWithText("Event group").performClick()
    waitForIdle()
    assertEquals(Tab.NewEventGroup, state.currentTab)
    // The first editable field is the group's name.
    onAllNodes(hasSetTextAction())[0].performTextInput("Nursing")
    // Each named shift brings a blank row after it for the next.
    shifts.forEach { name ->
        onAllNodes(hasSetTextAction()).onLast().performTextInput(name)
        waitForIdle()
    }
    // Two Continue presses move through the next two wizard steps.
    onNodeWithText("Continue").performScrollTo().performClick()
    waitForIdle()
    onNodeWithText("Continue").performScrollTo().performClick()
    waitForIdle()
    // Next Shift is pressed shifts.size - 1 times: none for one shift, once for two.
    repeat(shifts.size - 1) {
        onNodeWithText("Next Shift").performScrollTo().performClick()
        waitForIdle()
    }
    onAllNodesWithText("Add Shift").onLast().performScrollTo().performClick()
    waitForIdle()
    // The caller's painting runs after Add Shift and before Finish.
    onRota()
    onNodeWithText("Finish").performScrollTo().performClick()
    waitForIdle()
}
