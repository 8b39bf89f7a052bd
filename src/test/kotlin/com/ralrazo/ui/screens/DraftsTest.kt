/*
 * Exercises the Drafts page through the shell the way a user reaches it. leaveHalfFilledForm
 * starts a new event, types a title and goes to Drafts through More. showShell lets a test seed
 * the repository with stored drafts first. Tests then resume, remove, undo or cancel drafts and
 * check draftBook.all and the current tab. This traces a draft from leaving a form to creating,
 * discarding or dropping it.
 */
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
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.drafts.DraftKind
import com.ralrazo.drafts.StoredDraft
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalTime
import com.ralrazo.ui.shell.AppShell
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class DraftsTest {
    /** Starts a new event, types [title] and leaves the form for the Drafts page through More. */
    private fun ComposeUiTest.leaveHalfFilledForm(title: String = "Dentist"): CalendarState {
        // Leaving the form by navigation, with nothing created, is what puts it on the Drafts page
        // under its title.
        val state = showShell()
        state.startNewEvent(state.today)
        waitForIdle()
        onNodeWithText("Continue").performClick()
        waitForIdle()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput(title)
        waitForIdle()
        openDrafts(state)
        return state
    }

    /**
     * setupCompleted is set on the passed repository itself, so drafts saved on it beforehand are
     * in place when the state is built.
     */
    private fun ComposeUiTest.showShell(repository: InMemoryEventRepository = InMemoryEventRepository()): CalendarState {
        val state = CalendarState(repository.apply { setupCompleted = true })
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        return state
    }

    /** Leaves whatever is open for the Drafts page, through More as a person would. */
    private fun ComposeUiTest.openDrafts(state: CalendarState) {
        // The tab check makes a test fail here if More or Drafts did not open the page.
        onNodeWithTag("nav.More").performClick()
        waitForIdle()
        onNodeWithText("Drafts").performClick()
        waitForIdle()
        assertEquals(Tab.Drafts, state.currentTab)
    }

    @Test
    fun leftFormIsResumedFromDraftsWithItsValues() = runComposeUiTest {
        val state = leaveHalfFilledForm()
        // The draft row is found by its title. Resuming must bring back the form with the title in
        // its text field, and creating the event must both store it and empty the draft book.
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
        // The remove button's content description includes the title. Removal happens at once, and
        // the message that follows offers Undo.
        onNodeWithContentDescription("Remove Dentist").performClick()
        waitForIdle()
        assertEquals(emptyList(), state.draftBook.all)
        onNodeWithText("Dentist removed.").assertExists()
        onNodeWithText("Undo").performClick()
        waitForIdle()
        assertEquals(listOf("Dentist"), state.draftBook.all.map { it.title })
    }

    @Test
    fun cancelOnTheFormThrowsItsDraftAway() = runComposeUiTest {
        val state = leaveHalfFilledForm()
        onNodeWithText("Dentist").performClick()
        waitForIdle()
        // Cancel on a resumed form discards the draft rather than leaving it on the page.
        onNodeWithText("Cancel").performScrollTo().performClick()
        waitForIdle()
        assertEquals(emptyList(), state.draftBook.all)
    }

    @Test
    fun leftGroupWizardIsResumedAtItsName() = runComposeUiTest {
        val state = showShell()
        state.startNewEvent(state.today)
        waitForIdle()
        // Event group moves the new-event flow into the group wizard, which resumes on the
        // NewEventGroup tab.
        onNodeWithText("Event group").performClick()
        waitForIdle()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Nursing")
        mainClock.advanceTimeBy(1_000) // the wizard keeps its draft once typing pauses
        waitForIdle()
        openDrafts(state)
        onNodeWithText("Nursing").performClick()
        waitForIdle()
        assertEquals(Tab.NewEventGroup, state.currentTab)
        onNode(hasSetTextAction() and hasText("Nursing")).assertExists()
    }

    @Test
    fun draftThatCannotBeResumedIsDropped() = runComposeUiTest {
        // Its payload cannot be read as a draft, and Old form is the title the Drafts page lists
        // it under.
        val unreadable = StoredDraft("old", DraftKind.NewEvent.name, null, "Old form", "", null, "{not a draft", 0)
        val state = showShell(InMemoryEventRepository().apply { saveDraft(unreadable) })
        state.addEvent(
            id = "dentist", title = "Dentist", time = LocalTime(9, 0), date = state.today,
            eventColour = ColourLightDark(Colour(10, 120, 200), Colour(10, 120, 200)),
        )
        // Editing an existing event and then leaving files a second draft, titled by the edited
        // name Orthodontist.
        state.startEditingEvent(state.findRawEvent("dentist")!!)
        waitForIdle()
        onNode(hasSetTextAction() and hasText("Dentist")).performTextReplacement("Orthodontist")
        waitForIdle()
        openDrafts(state)
        // The event is deleted while its edit draft still exists, so that draft cannot be resumed
        // either. Clicking each draft must keep Drafts as the current tab and leave the book
        // empty.
        state.deleteEvent(state.today, "dentist")
        onNodeWithText("Orthodontist").performClick()
        onNodeWithText("Old form").performClick()
        waitForIdle()
        assertEquals(Tab.Drafts, state.currentTab)
        assertEquals(emptyList(), state.draftBook.all)
    }

    @Test
    fun undoBringsBackOnlyTheLastRemoval() = runComposeUiTest {
        val repository = InMemoryEventRepository().apply {
            // Two drafts are stored with matching id and title. After both are removed, Undo
            // restores only the one removed last.
            listOf("Dentist", "Haircut").forEachIndexed { i, title ->
                saveDraft(StoredDraft(title, DraftKind.NewEvent.name, null, title, "", null, "{}", i.toLong()))
            }
        }
        val state = showShell(repository)
        openDrafts(state)
        onNodeWithContentDescription("Remove Dentist").performClick()
        waitForIdle()
        onNodeWithContentDescription("Remove Haircut").performClick()
        waitForIdle()
        onNodeWithText("Undo").performClick()
        waitForIdle()
        assertEquals(listOf("Haircut"), state.draftBook.all.map { it.title })
    }
}
