package com.ralrazo

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.EventRepositoryFactory
import com.ralrazo.feedback.DesktopFeedbackHost
import com.ralrazo.feedback.Feedback
import com.ralrazo.ics.IcsFileImportResult
import com.ralrazo.ics.IcsFileProblem
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.sharing.sync.SyncedCategoryDates
import com.ralrazo.ui.colours.LearnedTitleColourModel
import com.ralrazo.ui.colours.TitleColourMemory
import com.ralrazo.ui.colours.TitleColours
import com.ralrazo.ui.shell.AppShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import java.io.File

/**
 * The program's start: the app's hooks, one [CalendarState] on the default repository, the
 * background work, and one window holding the shell. An .ics file at [icsPath] opens its import
 * preview once the calendar shows.
 */
internal fun startApp(icsPath: String? = null) {
    installAppHooks()
    Feedback.host = DesktopFeedbackHost()
    val colours = TitleColourMemory()
    TitleColours.settings = colours
    TitleColours.model = LearnedTitleColourModel(colours)
    val state = CalendarState(EventRepositoryFactory.createDefault())
    val background = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val notes = EventNotesStore.desktop()
    registerEventLinkCallbacks(state, background, notes)
    startAppWork(state, background)
    startNotesWindow(state.repository, notes, background)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Calendar",
            state = rememberWindowState(size = DpSize(1200.dp, 800.dp)),
        ) {
            CalenditeTheme {
                AppShell(state, notes)
            }
            if (icsPath != null) LaunchedEffect(state) { previewIcsFileOnceCalendarShows(state, icsPath) }
        }
    }
}

/**
 * The state-level work: the rules' category dates and selectors, and the feed data sources. The
 * repository-level work ([startRepositoryWork]) is started with it.
 */
internal fun startAppWork(state: CalendarState, scope: CoroutineScope) {
    CoreRuleOccurrenceExpander.categoryDates = SyncedCategoryDates({ state.repository.getAllRawEvents() }, { state.sharingMembers })
    startRepositoryWork(state.repository, scope)
    state.syncAllFeedDataSources()
}

/**
 * Waits for the calendar to show (after the setup wizard, when it runs first), then opens the
 * import preview of the .ics file at [path].
 */
internal suspend fun previewIcsFileOnceCalendarShows(state: CalendarState, path: String) {
    snapshotFlow { state.currentTab }.first { it == Tab.Calendar }
    val file = File(path)
    when {
        !file.isFile -> state.showIcsFileImportPreview(IcsFileImportResult.Failed(IcsFileProblem.NotFound))
        !file.canRead() -> state.showIcsFileImportPreview(IcsFileImportResult.Failed(IcsFileProblem.NoPermission))
        else -> state.startIcsFileImportPreview(file.readText())
    }
}
