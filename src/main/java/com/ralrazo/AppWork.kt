package com.ralrazo

import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.TimeZoneBoundariesLoader
import com.ralrazo.dsl.EventBoundsBackfill
import com.ralrazo.dsl.RuleSpellingBackfill
import com.ralrazo.locale.LocaleNames
import com.ralrazo.logger.Logger
import com.ralrazo.logger.LoggerConfiguration
import com.ralrazo.logger.retention.LogRetention
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sets going the work the app does over its stored calendar, besides its screens: the data it
 * reads once (month and day names, time-zone boundaries), log retention against the calendar's
 * events, and the one-off rule migrations. Each piece runs on its own in [scope], so one
 * failing leaves the others running.
 */
internal fun startRepositoryWork(repository: EventRepository, scope: CoroutineScope) {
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
    }
}
