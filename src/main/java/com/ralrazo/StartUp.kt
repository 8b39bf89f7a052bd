package com.ralrazo

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.ralrazo.alarm.NotificationScheduler
import com.ralrazo.alarm.NotificationSyncService
import com.ralrazo.data.EventRepositoryFactory
import com.ralrazo.data.location.TimeZoneBoundariesLoader
import com.ralrazo.dsl.EventBoundsBackfill
import com.ralrazo.dsl.RuleSpellingBackfill
import com.ralrazo.locale.LocaleNames
import com.ralrazo.logger.Logger
import com.ralrazo.logger.LoggerConfiguration
import com.ralrazo.logger.retention.LogRetention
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
 * Sets going the work the app does besides its screens: the data it reads once (month and day
 * names, time-zone boundaries), the one-off rule migrations, log retention against the
 * calendar, the alarm pass and the feed data sources. Each piece runs on its own in [scope],
 * so one failing leaves the others running.
 */
internal fun startAppWork(state: CalendarState, scope: CoroutineScope) {
    scope.launch { LocaleNames.ensureInitialised() }
    scope.launch { TimeZoneBoundariesLoader.ensureInitialised() }
    // Log lines tied to an event are kept as long as the calendar says the event lives.
    LoggerConfiguration.eventLife = { eventId, lastLineAt ->
        val event = state.findRawEvent(eventId)
        LogRetention.lifeOf(
            present = event != null,
            startDate = event?.startDate?.toString(),
            spanEndDate = event?.spanEndDate?.toString(),
            endDate = event?.endDate?.toString(),
            resolvedEndDate = event?.resolvedEndDate?.toString(),
            dslRule = event?.dslRule,
            lastLineAt = lastLineAt,
        )
    }
    scope.launch { Logger.history.trim() }
    scope.launch {
        // Both write only the rules they change, so a second start finds nothing to do.
        EventBoundsBackfill.run(state.repository)
        RuleSpellingBackfill.run(state.repository)
        // The desktop's scheduler arms nothing, by the platform's choice.
        NotificationSyncService(state.repository, NotificationScheduler()).syncNotifications()
    }
    state.syncAllFeedDataSources()
}
