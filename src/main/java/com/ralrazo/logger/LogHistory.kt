package com.ralrazo.logger

import com.ralrazo.logger.retention.EventLife
import com.ralrazo.logger.retention.LogRetention
import dev.diagnostics.LogQuery
import dev.diagnostics.LogRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.datetime.TimeZone

/**
 * The log lines of this run, kept in memory, oldest first, and trimmed by [LogRetention]:
 * unattached lines (no filter tag) after a week, an event's lines once its [EventLife] says
 * they are obsolete. The viewer reads it through [observe], the log stream through [recent]
 * and [live].
 *
 * @param clock the time stamped on each line and used for trimming.
 * @param zone the zone an event's last day ends in.
 * @param eventLife what is known of the event a filter tag names, given the time of its
 *   last line.
 */
class LogHistory(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> TimeZone = { TimeZone.currentSystemDefault() },
    private val eventLife: (eventId: String, lastLineAt: Long) -> EventLife = { eventId, lastLineAt ->
        LoggerConfiguration.eventLife(eventId, lastLineAt)
    },
) {
    private val lock = Any()
    private val records = ArrayList<LogRecord>()
    private var nextId = 1L
    private var lastTrimmedAt = 0L

    /** Bumped on every change, so each observer reads the lines again. */
    private val version = MutableStateFlow(0L)

    private val _live = MutableSharedFlow<LogRecord>(
        extraBufferCapacity = LIVE_BUFFER,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Each line as it is added. Nothing is replayed: earlier lines come from [recent]. */
    val live: SharedFlow<LogRecord> = _live

    /**
     * Stores [record] under the next id and the current time (its own id and timestamp are
     * ignored) and returns the stored line. Trims the history at most once a minute.
     */
    fun append(record: LogRecord): LogRecord {
        val now = clock()
        val stored: LogRecord
        val trimDue: Boolean
        synchronized(lock) {
            stored = record.copy(id = nextId++, timestamp = now)
            records += stored
            trimDue = now - lastTrimmedAt >= TRIM_INTERVAL_MILLIS
        }
        version.update { it + 1 }
        _live.tryEmit(stored)
        if (trimDue) trim(now)
        return stored
    }

    /**
     * Drops every line that [LogRetention] counts obsolete at [now]: a line is dropped when its
     * timestamp is at or below its cutoff — the unattached cutoff for a line with no filter tag,
     * its event's cutoff otherwise.
     */
    fun trim(now: Long = clock()) {
        val snapshot = synchronized(lock) {
            lastTrimmedAt = now
            records.toList()
        }
        val zone = zone()
        // The event lookups run outside the lock, so a lookup that logs cannot deadlock.
        val eventCutoffs = snapshot
            .filter { it.filterTag != null }
            .groupBy { it.filterTag!! }
            .mapValues { (eventId, lines) ->
                LogRetention.cutoffFor(eventLife(eventId, lines.maxOf { it.timestamp }), now, zone)
            }
        val unattachedCutoff = LogRetention.unattachedCutoff(now)
        val removed = synchronized(lock) {
            records.removeAll { line ->
                val eventId = line.filterTag
                // A line whose event appeared after the snapshot is kept until the next trim.
                val cutoff = if (eventId == null) unattachedCutoff else eventCutoffs[eventId] ?: Long.MIN_VALUE
                line.timestamp <= cutoff
            }
        }
        if (removed) version.update { it + 1 }
    }

    /** The lines matching [query], newest first, read again after every change. */
    fun observe(query: LogQuery): Flow<List<LogRecord>> =
        version.map { select(query) }.flowOn(Dispatchers.Default)

    /** The lines matching [query], newest first. */
    fun select(query: LogQuery): List<LogRecord> =
        snapshot().filter { it.matches(query) }.asReversed()

    /** The newest [limit] lines, oldest first. */
    fun recent(limit: Int): List<LogRecord> = synchronized(lock) { records.takeLast(limit) }

    /** Every line, oldest first. */
    fun snapshot(): List<LogRecord> = synchronized(lock) { records.toList() }

    /** The filter tags the kept lines carry, sorted. */
    fun filterTags(): List<String> = snapshot().mapNotNull { it.filterTag }.distinct().sorted()

    /** Deletes every line. Ids keep counting up, so later lines never repeat an id. */
    fun clear() {
        synchronized(lock) { records.clear() }
        version.update { it + 1 }
    }

    private fun LogRecord.matches(query: LogQuery): Boolean =
        (query.tag == null || tag == query.tag) &&
            (query.filterTag == null || filterTag == query.filterTag) &&
            level in query.levels &&
            timestamp >= query.sinceEpochMillis

    private companion object {
        /** Lines kept for a live collector that has fallen behind. */
        const val LIVE_BUFFER = 256

        const val TRIM_INTERVAL_MILLIS = 60_000L
    }
}
