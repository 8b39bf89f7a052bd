/*
 * UI tests of the setup wizard: a full first run through all eleven steps, the start after setup
 * is complete, and the rules of single steps. The wizard's current step lives in
 * SetupWizardSession, which is cleared before every test. Tests that start mid-wizard seed
 * "currentStep" before composing. The stored value is zero-based and the page shows it one-based:
 * seeding 7 shows "STEP 8 OF 11". Button text drives each step, and the click helper waits for its
 * text and for idle so step changes settle before the next lookup.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.ui.shell.AppShell
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlin.test.BeforeTest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.ralrazo.data_classes.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The first start through the setup wizard, the starts after it, and the wizard's own rules. */
@OptIn(ExperimentalTestApi::class)
class SetupWizardTest {

    /**
     * Without clearing the session, a step seeded by an earlier test would carry into the next
     * one.
     */
    @BeforeTest
    fun freshSession() = SetupWizardSession.clear()

    private fun ComposeUiTest.click(text: String) {
        // Step pages swap in after a click, so the helper polls up to five seconds for the text
        // before clicking it.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(text).performClick()
        waitForIdle()
    }

    private fun ComposeUiTest.showsStep(step: Int) {
        // The number passed here is the one-based number shown on the page, one more than the
        // value kept in the session.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("STEP $step OF 11").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun firstStartGoesThroughTheWizardToTheCalendarAndTheNextStartOpensOnTheCalendar() = runComposeUiTest {
        val repository = InMemoryEventRepository()
        val state = CalendarState(repository)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        // With setupCompleted false, the shell opens on the wizard, and no Calendar tab node
        // exists.
        assertEquals(Tab.SetupWizard, state.currentTab)
        // The wizard has the window to itself: no way to the other places yet.
        assertTrue(onAllNodesWithTag("nav.Calendar").fetchSemanticsNodes().isEmpty())

        click("Start Fresh")
        click("Continue") // permissions
        click("Continue") // country
        click("Skip") // home
        click("Continue") // tags
        click("Create Work & Continue")
        click("Continue") // default alerts
        click("No Backup")
        click("Continue")
        // With no account chosen, this step is the last, and the wizard hands over to the
        // calendar.
        click("Skip, I Don't Use One") // accounts; nothing synced, so setup ends here
        waitUntil(timeoutMillis = 10_000) { state.currentTab == Tab.Calendar }

        assertTrue(repository.setupCompleted)
        val work = repository.getAllRawEvents().single { it.title == "Work" }
        // The button at the Work step creates an event whose rule is "WD, !BankHolidays" and which
        // carries one tag named Work.
        assertEquals("WD, !BankHolidays", work.dslRule)
        assertEquals(listOf("Work"), work.tags.map { it.name })
        onAllNodesWithTag("nav.Calendar").fetchSemanticsNodes().single()

        // The next start over the same calendar opens on the calendar, with no intro over it.
        val next = CalendarState(repository)
        assertEquals(Tab.Calendar, next.currentTab)
        assertFalse(next.showDefaultAlertsIntro)
    }

    @Test
    fun aCalendarSetUpBeforeTheAlertsIntroOpensOnTheCalendarWithTheIntroOnce() = runComposeUiTest {
        // Setup is done but the alerts intro has never been shown, so the intro appears over the
        // calendar.
        val repository = InMemoryEventRepository().apply {
            setupCompleted = true
            defaultAlertsIntroduced = false
        }
        val state = CalendarState(repository)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        assertEquals(Tab.Calendar, state.currentTab)
        // The intro's Continue sits at the foot of its page.
        onNodeWithText("Continue").performScrollTo().performClick()
        waitForIdle()
        assertTrue(repository.defaultAlertsIntroduced)
        assertFalse(state.showDefaultAlertsIntro)
        assertEquals(Tab.Calendar, state.currentTab)
        // A new state over the repository must not show the intro again once its Continue has been
        // pressed.
        assertFalse(CalendarState(repository).showDefaultAlertsIntro)
    }

    @Test
    fun encryptedBackupRefusesABlankOrMismatchedPassword() = runComposeUiTest {
        val state = CalendarState(InMemoryEventRepository())
        // Seeding 7 opens on step 8, the backup password step.
        SetupWizardSession.keep("currentStep") { mutableStateOf(7) }
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        showsStep(8)
        click("Continue")
        onNodeWithText("Enter a backup password.").assertExists()
        // The first field is the password and the second its confirmation. "secret" against
        // "secrets" gives the mismatch message.
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput("secret")
        fields[1].performTextInput("secrets")
        click("Continue")
        onNodeWithText("Passwords do not match.").assertExists()
        fields[1].performTextClearance()
        fields[1].performTextInput("secret")
        click("Continue")
        showsStep(9)
    }

    @Test
    fun rerunWithAWorkEventSkipsTheWorkStepBothWays() = runComposeUiTest {
        val repository = InMemoryEventRepository().apply { setupCompleted = true }
        repository.addEvent(
            CreateEventRequest(id = "w", title = "Work", time = LocalTime(9, 0), date = LocalDate(2026, 1, 5), dslRule = "WD", duration = "8h"),
        )
        val state = CalendarState(repository)
        state.navigateTo(Tab.SetupWizard)
        // Seeding 4 opens on step 5. Because a Work event already exists, Continue jumps to step 7
        // and Back returns to step 5, so step 6 is skipped both ways.
        SetupWizardSession.keep("currentStep") { mutableStateOf(4) }
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        showsStep(5)
        click("Continue")
        showsStep(7)
        click("Back")
        showsStep(5)
    }

    @Test
    fun anAlertCreatedInTheAlertsStepShowsOverItAndIsSaved() = runComposeUiTest {
        val state = CalendarState(InMemoryEventRepository())
        SetupWizardSession.keep("currentStep") { mutableStateOf(6) }
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        showsStep(7)
        onNodeWithText("+  Create an Alert").performScrollTo().performClick()
        // The new alert's offset field starts as "1h". Replacing it with "25m" must be saved as a
        // 25-minute offset.
        onNode(hasSetTextAction() and hasText("1h")).performTextReplacement("25m")
        click("Save")
        click("Continue")
        showsStep(8)
        waitUntil(timeoutMillis = 5_000) {
            state.repository.appEventDefaults.alerts.any { it.alert.timeOffsetMinutes == Duration(minutes = 25) }
        }
    }
}
