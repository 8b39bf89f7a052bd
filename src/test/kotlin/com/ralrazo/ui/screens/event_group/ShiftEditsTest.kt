/*
 * Covers edits to a group's shift in the app shell: changing it for one day or for every day,
 * cancelling a one-day edit, passing a group tag down, and opening a partner's group. createGroup
 * first adds a "Ward" tag, which the tag tests pick, and then uses makeGroupInWizard to make
 * "Nursing" with the single shift "Early". Results are read from the repository's raw events as
 * title and relation pairs, and from the current tab.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.SharingMember
import com.ralrazo.sharing.sync.PartnerEventsWatch
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme
import com.ralrazo.ui.shell.AppShell
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ShiftEditsTest {
    /** Group "Nursing" with one shift "Early" made in the wizard; a tag "Ward" exists. */
    private fun ComposeUiTest.createGroup(): CalendarState {
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        // The tag exists before the shell is composed, so it is already there when the group's
        // tags are edited.
        state.addTag("Ward", Colour(10, 120, 200), Theme.LIGHT)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        makeGroupInWizard(state, "Early")
        return state
    }

    private fun CalendarState.shift(): EventSeries = repository.getAllRawEvents().first { it.title == "Early" }
    /**
     * A List, so a test can also check order. Callers that ignore order convert it with toSet.
     */
    private fun CalendarState.saved() = repository.getAllRawEvents().map { it.title to it.relation }

    /** Renames the shift in the form the state opened, and saves it. */
    private fun ComposeUiTest.renameInFormTo(title: String) {
        // The field holding Early is the title in the open form, and Save Changes commits the new
        // title.
        onNode(hasSetTextAction() and hasText("Early")).performTextReplacement(title)
        onNodeWithText("Save Changes").performScrollTo().performClick()
        waitForIdle()
    }

    /** Puts Early on the 10th from the group page, asks there to edit it, and answers for that
     *  day alone or for every day. */
    private fun ComposeUiTest.editEarlyOnTheTenth(justThatDay: Boolean) {
        onNodeWithText("10").performScrollTo().performClick()
        // The key half of Off's width left of its edge is Early's, the only shift, and pressing it
        // paints the 10th.
        onNodeWithText("Off").performScrollTo().performTouchInput { click(Offset(-width / 2f, centerY)) }
        onNodeWithText("10").performScrollTo().performClick()
        // Selecting the 10th again offers Edit Early, which asks about one day or all. The last
        // node containing "Just " is the one-day answer.
        onNodeWithText("Edit Early").performScrollTo().performClick()
        waitForIdle()
        (if (justThatDay) onAllNodesWithText("Just ", substring = true).onLast() else onNodeWithText("Every Event")).performClick()
        waitForIdle()
    }

    @Test
    fun shiftChangedOnOneDayOnlyLeavesTheShiftAsItWas() = runComposeUiTest {
        val state = createGroup()
        editEarlyOnTheTenth(justThatDay = true)
        // A one-day edit opens the new-event form.
        assertEquals(Tab.NewEvent, state.currentTab)
        renameInFormTo("Late")
        // Early stays a Variant, and the renamed copy becomes a SingleInstanceVariant.
        assertEquals(
            setOf("Nursing" to EventRelation.GroupBase, "Early" to EventRelation.Variant,
                "Late" to EventRelation.SingleInstanceVariant),
            state.saved().toSet(),
        )
        // The copy is dated the 10th, the day that was edited.
        assertEquals(10, state.repository.getAllRawEvents().first { it.title == "Late" }.startDate.day)
    }

    @Test
    fun cancellingAOneDayEditLeavesNoCopyOfTheDay() = runComposeUiTest {
        val state = createGroup()
        // Asks and answers through the state directly, for today, without touching the rota.
        state.askToEditShiftOnDay(state.shift(), state.today)
        state.editShiftJustOneDay()
        waitForIdle()
        onNodeWithText("Cancel").performScrollTo().performClick()
        waitForIdle()
        // Cancel leaves only the two original records, in their original order, with no one-day
        // copy.
        assertEquals(listOf("Nursing" to EventRelation.GroupBase, "Early" to EventRelation.Variant), state.saved())
    }

    @Test
    fun shiftChangedOnEveryDayIsRenamed() = runComposeUiTest {
        val state = createGroup()
        editEarlyOnTheTenth(justThatDay = false)
        renameInFormTo("Late")
        // Early itself is renamed to Late with no extra record, and the form returns to the group
        // page.
        assertEquals(setOf("Nursing" to EventRelation.GroupBase, "Late" to EventRelation.Variant), state.saved().toSet())
        assertEquals(Tab.EventGroupDetail, state.currentTab)
    }

    /** Adds the "Ward" tag to the group from its page and saves. */
    private fun ComposeUiTest.addWardTagToTheGroup() {
        // Opens the group's tag editing, adds Ward from the list and saves the group.
        onNodeWithText("Tag").performScrollTo().performClick()
        waitForIdle()
        onNodeWithText("+ Add Tag").performScrollTo().performClick()
        waitForIdle()
        onNodeWithText("Ward").performClick()
        waitForIdle()
        onNodeWithText("Save Changes").performScrollTo().performClick()
        waitForIdle()
    }

    @Test
    fun groupTagEditIsCarriedDownToItsShift() = runComposeUiTest {
        val state = createGroup()
        addWardTagToTheGroup()
        assertEquals(listOf("Ward"), state.shift().tags.map { it.name })
    }

    @Test
    fun groupTagEditLeavesAShiftWithTagsOfItsOwn() = runComposeUiTest {
        val state = createGroup()
        val own = state.addTag("Theatre", Colour(200, 40, 40), Theme.LIGHT)
        // Gives the shift its own Theatre tag first. The group tag edit must then leave that tag
        // in place.
        state.updateEvent(state.shift().id, state.shift().copy(tags = listOf(own)))
        addWardTagToTheGroup()
        assertEquals(listOf("Theatre"), state.shift().tags.map { it.name })
    }

    @Test
    fun partnersGroupOpensReadOnlyAndItsShiftOpensOnItsOwn() = runComposeUiTest {
        val state = createGroup()
        // Adds a sharing member m1 named Diana, then calls changed() before the group is given to
        // m1.
        state.repository.upsertSharingMember(SharingMember("m1", "Diana"))
        PartnerEventsWatch.changed()
        val group = state.repository.getAllRawEvents().first { it.title == "Nursing" }
        // Making m1 the group's owner turns it into a partner's group.
        state.updateEvent(group.id, group.copy(ownerId = "m1"))
        state.openEventDetail(state.findRawEvent(group.id)!!, state.today)
        waitForIdle()
        assertEquals(Tab.EventGroupDetail, state.currentTab)
        onNodeWithText("Diana's").assertExists()
        // The page names its owner and offers no Delete, yet Open Early still opens the shift's
        // own event page.
        onNodeWithText("Delete").assertDoesNotExist()
        onNodeWithText("Open Early").performScrollTo().performClick()
        waitForIdle()
        assertEquals(Tab.EventDetail, state.currentTab)
        assertEquals("Early", state.selectedOccurrence?.event?.title)
    }
}
