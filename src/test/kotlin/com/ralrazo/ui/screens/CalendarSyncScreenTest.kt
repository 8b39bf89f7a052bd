/*
 * Drives the Calendar Sync page inside the full shell. syncPage builds a state over a fresh
 * in-memory repository, composes the shell and navigates to the CalendarSync tab before any test
 * acts. Each test then works one area of the page: providers, the device calendar or background
 * sync. It checks both what is on screen and what CalendarState or the repository hold afterwards.
 */
package com.ralrazo.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.background.SyncFrequency
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.background.SyncSliderStops
import com.ralrazo.ui.shell.AppShell
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** The Calendar Sync page as the shell shows it: connecting accounts, the device calendar and background sync. */
@OptIn(ExperimentalTestApi::class)
class CalendarSyncScreenTest {

    private fun ComposeUiTest.syncPage(): CalendarState {
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.navigateTo(Tab.CalendarSync)
        waitForIdle()
        return state
    }

    @Test
    fun onTheFreeTierConnectingACalDavAccountShowsTheUpgradeInsteadOfThePasswordSheet() = runComposeUiTest {
        val state = syncPage()
        onNodeWithText("CHOOSE A PROVIDER").assertExists()
        // CalDAV is the last provider row.
        onAllNodesWithText("Connect").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitForIdle()
        onNodeWithText("Connecting a calendar account", substring = true).assertExists()
        // No text field anywhere in the tree means no password sheet was opened; only the upgrade
        // message appears.
        assertTrue(onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())

        onNodeWithText("Redeem A Code").performClick()
        waitForIdle()
        // Redeeming navigates away without connecting anything, so the account list stays empty.
        assertEquals(Tab.RedeemCode, state.currentTab)
        assertTrue(state.calendarAccounts.accounts.isEmpty())
    }

    @Test
    fun theDeviceCalendarTurnsOnAndAsksBeforeTurningOff() = runComposeUiTest {
        val state = syncPage()
        onNodeWithText("Import From Device Calendar", substring = true).performClick()
        waitForIdle()
        // Turning on needs no confirmation and is written to both the state and the repository.
        // The second click only asks, and nothing changes until Keep Them in Calendite is chosen.
        assertTrue(state.osCalendarSyncEnabled)
        assertTrue(state.repository.osSyncEnabled)

        onNodeWithText("Import From Device Calendar", substring = true).performClick()
        waitForIdle()
        onNodeWithText("Keep Them in Calendite").performClick()
        waitForIdle()
        assertEquals(false, state.osCalendarSyncEnabled)
        assertEquals(false, state.repository.osSyncEnabled)
    }

    @Test
    fun aNewBackgroundSyncFrequencyIsSaved() = runComposeUiTest {
        val state = syncPage()
        // The default frequency's label is waited for, up to five seconds, before it is clicked to
        // open the chooser.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(SyncFrequency.default.label).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(SyncFrequency.default.label).performClick()
        waitForIdle()
        // The slider is found by its state description, built from the default label, and set to
        // 1f, its top end. SyncSliderStops.nearest(1f) gives the expected choice, which must
        // differ from the default for the test to show a real change.
        onNode(hasStateDescription("Sync ${SyncFrequency.default.label}")).performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        onNodeWithText("Continue").performClick()
        waitForIdle()
        val chosen = SyncSliderStops.nearest(1f)
        assertNotEquals(SyncFrequency.default, chosen)
        assertEquals(chosen, state.repository.backgroundSyncSetting.frequency)
        onNodeWithText(chosen.label).assertExists()
    }
}
