package com.ralrazo

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.ralrazo.alarm.NotificationScheduler
import com.ralrazo.alarm.NotificationSyncService
import com.ralrazo.data.EventRepositoryFactory
import com.ralrazo.ui.shell.AppShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The program's start: the app's hooks, one [CalendarState] on the default repository, the
 * background work, and one window holding the shell.
 */
internal fun startApp() {
    installAppHooks()
    val state = CalendarState(EventRepositoryFactory.createDefault())
    val background = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    startAppWork(state, background)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Calendar",
            state = rememberWindowState(size = DpSize(1200.dp, 800.dp)),
        ) {
            CalenditeTheme {
                AppShell(state)
            }
        }
    }
}

/**
 * The state-level work: the alarm pass over the calendar and the feed data sources. The
 * repository-level work ([startRepositoryWork]) is started with it.
 */
internal fun startAppWork(state: CalendarState, scope: CoroutineScope) {
    startRepositoryWork(state.repository, scope)
    scope.launch {
        // The desktop's scheduler arms nothing, by the platform's choice.
        NotificationSyncService(state.repository, NotificationScheduler()).syncNotifications()
    }
    state.syncAllFeedDataSources()
}
