/*
 * Drives the app shell through Compose UI tests of the More page and the settings pages behind it.
 * Each test builds a CalendarState over an in-memory repository with setup marked complete,
 * renders AppShell in the light theme, clicks rows by their visible text, and then checks the
 * current tab, the state and the repository. Some tests first point global objects (Feedback.host,
 * NotificationHistory.file, Logger.history) at test-owned data so the pages read what the test
 * wrote. The data source and sync server pages are checked by waiting for their fetch or reach
 * failure messages to appear.
 */
package com.ralrazo.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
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
import com.ralrazo.data.location.Location
import com.ralrazo.datasource.FeedDataSource
import com.ralrazo.datasource.FeedSourceFormat
import com.ralrazo.feedback.DesktopFeedbackHost
import com.ralrazo.feedback.Feedback
import com.ralrazo.logger.Logger
import com.ralrazo.models.SharingMember
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notificationhistory.Notice
import com.ralrazo.notificationhistory.NoticeKind
import com.ralrazo.notificationhistory.NotificationHistory
import com.ralrazo.securestorage.AppDataFolder
import com.ralrazo.ui.shell.AppShell
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import com.ralrazo.models.DefaultAlertScope
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SettingsPagesTest {

    /**
     * Setup is marked complete so the shell opens on the requested tab and not on the setup
     * wizard. The alpha flag is written to the repository, which is where the Lock test later
     * reads it back from.
     */
    private fun state(tab: Tab = Tab.More, alpha: Boolean = false) =
        CalendarState(InMemoryEventRepository().apply { setupCompleted = true; alphaUnlocked = alpha }).also { it.navigateTo(tab) }

    /**
     * The notes store defaults to null, and most tests render without one. Only the More rows test
     * and the vault test pass a store.
     */
    private fun ComposeUiTest.show(state: CalendarState, notes: EventNotesStore? = null) =
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state, notes) } }

    // Pages that don't scroll take the click as they are.
    private fun ComposeUiTest.click(text: String) =
        onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()

    @Test
    fun everyMoreRowOpensItsPage() = runComposeUiTest {
        // The feedback host is set before the Send Feedback row is opened. Because it is a global,
        // the assignment is not scoped to this test.
        Feedback.host = DesktopFeedbackHost()
        val state = state()
        show(state, EventNotesStore(Files.createTempDirectory("notes").toFile()))
        // Each label must match exactly one visible node, since click looks it up with
        // onNodeWithText, which fails if the text appears more than once.
        val rows = listOf(
            "Drafts" to Tab.Drafts, "Settings" to Tab.Settings, "Notifications" to Tab.NotificationSettings,
            "Overall Default Alerts" to Tab.DefaultAlerts, "Country" to Tab.CountrySettings,
            "Change Time Zone In The Future" to Tab.ZoneChange, "Tags" to Tab.Tags, "Saved Places" to Tab.SavedPlaces,
            "Data Sources" to Tab.DataSources, "Backup & Restore" to Tab.Backup,
            "Help" to Tab.Help, "About" to Tab.About, "Send Feedback" to Tab.SendFeedback, "Logs" to Tab.DeveloperLogs,
        )
        for ((label, tab) in rows) {
            click(label)
            waitForIdle()
            assertEquals(tab, state.currentTab, label)
            // Returning to More after each row means every click starts from the same page. The
            // waitForIdle lets that recomposition land before the next lookup.
            state.navigateTo(Tab.More)
            waitForIdle()
        }
    }

    @Test
    fun helpButtonsAndTheAlphaSectionAreSwitchedFromMore() = runComposeUiTest {
        val state = state(alpha = true)
        show(state)
        // The current flag is read first rather than assumed, so the test holds whichever label
        // the button starts with.
        val shown = state.helpButtonsShown
        click(if (shown) "Hide Help Buttons" else "Show Help Buttons")
        assertEquals(!shown, state.helpButtonsShown)

        click("Check For Alpha Build")
        assertEquals(Tab.AlphaUpdate, state.currentTab)
        state.navigateTo(Tab.More)
        // Lock must clear the flag in both the state and the repository. The zero node count shows
        // the alpha row has left the page.
        click("Lock")
        waitForIdle()
        assertFalse(state.alphaUnlocked)
        assertFalse(state.repository.alphaUnlocked)
        assertEquals(0, onAllNodesWithText("Check For Alpha Build").fetchSemanticsNodes().size)
    }

    @Test
    fun countryChangeBringsTheRegionsHolidayFeed() = runComposeUiTest {
        val state = state(Tab.CountrySettings)
        show(state)
        // Two rows are clicked in turn, England & Wales and then Scotland. The stored region then
        // uses the em-dash form, not the row's comma form.
        click("United Kingdom, England & Wales")
        click("United Kingdom, Scotland")
        waitForIdle()
        assertEquals("United Kingdom — Scotland", state.selectedRegion)
        assertEquals("United Kingdom — Scotland", state.repository.selectedRegion)
        // single() also asserts that exactly one feed exists after the change. The feed's tag name
        // must match a tag in the state.
        val feed = state.dataSources.single()
        assertTrue(state.tags.any { it.name == feed.tagName })
    }

    @Test
    fun dataSourcesAreEditedAndDeletedWhileTheDesktopCannotFetchFeeds() = runComposeUiTest {
        val state = state(Tab.DataSources)
        // The ICS source is saved before rendering, so the page lists it as a row to open.
        state.saveDataSource(
            FeedDataSource(
                "terms", "School Terms", "SchoolTerms", "#3366CC", "#6699FF", "https://example.org/terms.ics",
                format = FeedSourceFormat.ICS,
            ),
        )
        show(state)
        click("School Terms")
        // The edit page tries to fetch the feed. Waiting up to five seconds for the failure text
        // means the name is edited only after that attempt has settled.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Couldn't fetch that feed", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The first text field is taken as the tag name, which the assertion below reads back
        // through tagName.
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Term Dates")
        click("Save")
        waitForIdle()
        assertEquals(listOf("Term Dates"), state.dataSources.map { it.tagName })
        assertTrue(state.tags.any { it.name == "Term Dates" })

        click("Term Dates")
        click("Delete Data Source")
        waitForIdle()
        assertEquals(emptyList(), state.dataSources)
        // A new source can't be saved without a feed the desktop could read.
        click("+ Add Data Source")
        // Index 1, the second text field, is taken as the feed address on the add form.
        onAllNodes(hasSetTextAction())[1].performTextInput("https://example.org/feed.json")
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Couldn't fetch that feed", substring = true).fetchSemanticsNodes().isNotEmpty() }
        click("Save")
        // Save after a failed fetch must leave the list empty.
        assertEquals(emptyList(), state.dataSources)
    }

    @Test
    fun notesKeptInAVaultComeBackIntoTheApp() = runComposeUiTest {
        val vault = Files.createTempDirectory("vault").toFile()
        // A Gym folder holding Plan.md stands for a note kept in an outside vault.
        File(vault, "Gym").mkdirs()
        File(vault, "Gym/Plan.md").writeText("squats")
        val store = EventNotesStore(vault)
        // The desktop counts as a linked device, whose More page has no Notes & Files row; the
        // page is reached by its address.
        val state = state(Tab.NotesSettings)
        show(state, store)
        onNodeWithText("Vault").assertExists()
        // Switching to App Private must move the store's root to the app's notes folder and carry
        // the note across. Canonical files are compared so that differently written paths to the
        // same folder count as equal.
        click("Use App Private")
        waitForIdle()
        val appFolder = AppDataFolder.folder("notes")
        assertEquals(appFolder.canonicalFile, store.root.canonicalFile)
        assertEquals("squats", File(appFolder, "Gym/Plan.md").readText())
        onNodeWithText("App private").assertExists()
    }

    @Test
    fun aSelfHostedSyncServerIsOnlyKeptOnceItAnswers() = runComposeUiTest {
        val state = state(Tab.Settings)
        show(state)
        click("Sync Server")
        assertEquals(Tab.SyncServer, state.currentTab)
        // Only the failure path is checked: after Test, the page must show its unreachable message
        // within five seconds.
        click("Your own server")
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("https://relay.example.org")
        click("Test")
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Could not reach it", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun notificationsPageLeadsToTheDefaultAlertsWhereOneIsAdded() = runComposeUiTest {
        val state = state(Tab.NotificationSettings)
        show(state)
        click("Overall Default Alerts")
        assertEquals(Tab.DefaultAlerts, state.currentTab)
        // More than one "+ Add Alert" button exists on this page, so the first is taken. Scrolling
        // first makes sure it is on screen.
        onAllNodesWithText("+ Add Alert").onFirst().performScrollTo().performClick()
        onNodeWithText("Save").performClick()
        // The save lands in the repository asynchronously, so the test polls for it.
        waitUntil(timeoutMillis = 5_000) { state.repository.appEventDefaults.alerts.isNotEmpty() }
        assertEquals(Tab.DefaultAlerts, state.currentTab)
    }

    @Test
    fun aPartnerGetsAnOtherName() = runComposeUiTest {
        val state = state(Tab.Settings)
        // upsertSharingMember is a suspend call, hence runBlocking. The member m1 gives the page
        // someone to name.
        runBlocking { state.repository.upsertSharingMember(SharingMember("m1", "Alice Smith", "")) }
        show(state)
        click("Other Names")
        click("+  Add a Name")
        // The last text field is taken as the name field of the newly opened form.
        onAllNodes(hasSetTextAction()).onLast().performTextInput("the missus")
        onAllNodesWithText("Save").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { runBlocking { state.repository.getPartnerNames() }.isNotEmpty() }
        // memberId and name are compared as one pair, so a name saved against the wrong member
        // also fails.
        assertEquals("m1" to "the missus", runBlocking { state.repository.getPartnerNames() }.single().let { it.memberId to it.name })
        onNodeWithText("the missus").assertExists()
    }

    @Test
    fun notificationHistoryShowsWhatWasPostedAndMarksItRead() = runComposeUiTest {
        val file = File(Files.createTempDirectory("history").toFile(), "history.json")
        // History is redirected to a file in a fresh temp folder and reloaded before recording.
        // The notice therefore lands in a file owned by this test.
        NotificationHistory.file = { file }
        NotificationHistory.refresh()
        NotificationHistory.record(Notice(NoticeKind.INVITE_CHANGE, "Lunch moved", "Now at 13:00"))
        val state = state()
        show(state)
        click("Notification History")
        assertEquals(Tab.NotificationHistory, state.currentTab)
        onNodeWithText("Lunch moved").assertExists()
        waitForIdle()
        // Opening the history page must mark the notice read, bringing the unread count to zero.
        assertEquals(0, NotificationHistory.unread.value)
    }

    @Test
    fun theLogsPageShowsLoggedLinesAndClearsThem() = runComposeUiTest {
        // Clearing first means only the line logged here is looked for.
        Logger.history.clear()
        Logger.warning("SettingsPagesTest", "feed refresh slow")
        val state = state()
        show(state)
        click("Logs")
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("feed refresh slow", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Clear").performClick()
        // The second, last Clear node is taken as the confirmation of the first press.
        onAllNodesWithText("Clear").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("feed refresh slow", substring = true).fetchSemanticsNodes().isEmpty() }
        assertTrue(Logger.history.snapshot().none { it.message == "feed refresh slow" })
    }

    @Test
    fun aSavedPlaceIsRenamedFromItsPage() = runComposeUiTest {
        val state = state()
        state.savedPlaces.save("Gym", Location("1 High Street, Sampleville", 51.0, 0.1))
        show(state)
        click("Saved Places")
        click("Gym")
        // The last text field is taken as the place's name field on its page.
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Pool")
        onAllNodesWithText("Save").onLast().performClick()
        waitForIdle()
        assertEquals(listOf("Pool"), state.savedPlaces.places.map { it.name })
        onNodeWithText("Pool").assertExists()
    }

    @Test
    fun aWrongAlphaCodeLeavesTheAlphaSectionLocked() = runComposeUiTest {
        val state = state(Tab.About)
        show(state)
        // A build run from the sources calls its version row "Build".
        val version = onAllNodes(hasText("Version") or hasText("Build")).onFirst()
        // Ten taps on the version row bring up the code prompt.
        repeat(10) { version.performClick() }
        onAllNodes(hasSetTextAction()).onLast().performTextInput("0000")
        onNodeWithText("Unlock").performClick()
        onNodeWithText("That code is not right.").assertExists()
        assertFalse(state.alphaUnlocked)
    }

    @Test
    fun aTripToAnotherZoneIsScheduledOnceAZoneIsChosen() = runComposeUiTest {
        val state = state(Tab.ZoneChange)
        show(state)
        // Scheduling before a zone is chosen must show the prompt and schedule nothing.
        click("Schedule Change")
        onNodeWithText("Choose a time zone first.").assertExists()
        click("Choose")
        // The zone picker is driven by test tags: zone_search for the filter field and zone_
        // followed by the zone id for each row.
        onNodeWithTag("zone_search").performTextInput("Tokyo")
        onNodeWithTag("zone_Asia/Tokyo").performClick()
        click("Schedule Change")
        waitUntil(timeoutMillis = 5_000) { state.userTimeZonePeriods.isNotEmpty() }
        assertEquals("Asia/Tokyo", state.userTimeZonePeriods.single().zone)
    }

    @Test
    fun aFormLeftOpenWaitsInDraftsAndResumes() = runComposeUiTest {
        val state = state()
        show(state)
        // The form is opened through the state, not the UI. Leaving it through the nav.More tab
        // after typing a title is what leaves a draft named "Dentist".
        state.startNewEvent(state.today)
        waitForIdle()
        onNodeWithText("Continue").performClick()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Dentist")
        waitForIdle()
        onNodeWithTag("nav.More").performClick()
        click("Drafts")
        click("Dentist")
        waitForIdle()
        assertEquals(Tab.NewEvent, state.currentTab)
        onAllNodesWithText("Dentist").onFirst().assertExists()
    }

    @Test
    fun anAllDayDefaultIsAddedAtASetTime() = runComposeUiTest {
        val state = state(Tab.DefaultAlerts)
        show(state)
        // Index 1, the second "+ Add Alert" button, adds an alert that the assertions show is
        // scoped to all-day events at 08:00.
        onAllNodesWithText("+ Add Alert")[1].performScrollTo().performClick()
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 5_000) { state.repository.appEventDefaults.alerts.isNotEmpty() }
        val saved = state.repository.appEventDefaults.alerts.single()
        assertEquals(DefaultAlertScope.AllDayEvents, saved.scope)
        assertEquals(LocalTime(8, 0), saved.alert.time?.time)
    }
}
