package com.ralrazo

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.EventRepositoryFactory
import com.ralrazo.feedback.DesktopFeedbackHost
import com.ralrazo.feedback.Feedback
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.sharing.sync.SyncedCategoryDates
import com.ralrazo.ui.colours.LearnedTitleColourModel
import com.ralrazo.ui.colours.TitleColourMemory
import com.ralrazo.ui.colours.TitleColours
import com.ralrazo.ui.shell.AppShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The program's start: the app's hooks, one [CalendarState] on the default repository, the
 * background work, and one window holding the shell.
 */
internal fun startApp() {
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
