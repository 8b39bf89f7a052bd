package com.ralrazo

import com.ralrazo.alarm.NotificationScheduler
import com.ralrazo.alarm.NotificationSyncService
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.HomePlace
import com.ralrazo.data.location.LiveLocation
import com.ralrazo.data.location.TimeZoneBoundariesLoader
import com.ralrazo.dsl.EventBoundsBackfill
import com.ralrazo.dsl.RuleSpellingBackfill
import com.ralrazo.locale.LocaleNames
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.logger.LoggerConfiguration
import com.ralrazo.logger.retention.LogRetention
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.GeneratedNotes
import com.ralrazo.notes.NotesFolder
import com.ralrazo.notes.NotesWindowRunner
import com.ralrazo.notes.TemplateRenderer
import com.ralrazo.securestorage.AppDataFolder
import com.ralrazo.ui.new_event.CalendarExporterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import java.io.File

/**
 * Sets going the work the app does over its stored calendar, besides its screens: home, the
 * followed place and the export accounts read from it, the notices' unread count, the data it
 * reads once (month and day names, time-zone boundaries), log retention against the calendar's
 * events, the one-off rule migrations and the alarm pass. Each piece runs on its own in [scope], so one
 * failing leaves the others running.
 */
internal fun startRepositoryWork(repository: EventRepository, scope: CoroutineScope) {
    // Home for sun-time rules, the followed place, and the accounts events can be exported to.
    HomePlace.install(repository)
    LiveLocation.install(repository)
    CalendarExporterFactory.repository = repository
    scope.launch { refreshNotificationHistory() }
    scope.launch { LocaleNames.ensureInitialised() }
    scope.launch { TimeZoneBoundariesLoader.ensureInitialised() }
    // Log lines tied to an event are kept as long as the calendar says the event lives.
    LoggerConfiguration.eventLife = { eventId, lastLineAt ->
        val event = repository.findRawEvents(setOf(eventId)).firstOrNull()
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
        // Both write only the rules they change, so a later start finds nothing to do.
        EventBoundsBackfill.run(repository)
        RuleSpellingBackfill.run(repository)
        // The alarms are armed over the migrated rules. The desktop's scheduler arms nothing, by
        // the platform's choice.
        NotificationSyncService(
            repository,
            NotificationScheduler(),
            completedOccurrences = repository.completedOccurrences(),
            selfMemberId = repository.selfMemberId(),
        ).syncNotifications()
    }
}

/**
 * Keeps the notes vault in step with the days around today: each day, the occurrences inside
 * the notes window get their folders and repeating notes. The first sweep runs at once.
 */
internal fun startNotesWindow(repository: EventRepository, notes: EventNotesStore, scope: CoroutineScope) {
    scope.launch {
        val generated = GeneratedNotes(File(AppDataFolder.root(), "generated-notes.json"))
        val renderer = TemplateRenderer()
        while (true) {
            val zone = TimeZone.currentSystemDefault()
            val today = Clock.System.todayIn(zone)
            runCatching {
                NotesWindowRunner(repository, notes, NotesFolder(notes.root), generated, renderer).run(today)
            }.onFailure { Logger.warning(LogTags.NOTES, "Notes window sweep failed: ${it.message}") }
            // The next sweep waits for the next day.
            val nextDay = today.plus(DatePeriod(days = 1)).atStartOfDayIn(zone)
            delay((nextDay - Clock.System.now()).inWholeMilliseconds.coerceAtLeast(1L))
        }
    }
}
