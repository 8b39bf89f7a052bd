package com.ralrazo.logger.viewer

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.diagnostics.LogLevel
import dev.diagnostics.LogQuery
import dev.diagnostics.LogRecord

/**
 * Everything the on-screen log viewer needs to remember, held as Compose state
 * (`mutableStateOf` fields).
 *
 * @param nowEpochMillis injectable clock, used only to turn a "last N minutes"
 *   window into an absolute time floor.
 */
class LogsScreenState(
    private val nowEpochMillis: () -> Long,
) {
    // ---------------------------------------------------------------- filter
    /** The selected tag, or null = all. */
    var tagFilter by mutableStateOf<String?>(null)

    /** The tag text field's contents — what the user actually typed or picked from a suggestion. */
    var filterTagText by mutableStateOf("")

    /**
     * Starts with every level enabled; toggleLevel keeps the set from ever becoming empty.
     */
    var enabledLevels by mutableStateOf(LogLevel.entries.toSet())
    var window by mutableStateOf<LogWindow>(LogWindow.All)

    /** The values the log records are actually filtered by — derived from the fields above.
     *  A blank filter-tag text means no filter-tag constraint. */
    val query by derivedStateOf {
        // Recomputed only when a Compose state read here changes, so a LastDuration floor is taken
        // from the clock at that moment.
        LogQuery(
            tag = tagFilter,
            filterTag = filterTagText.trim().ifEmpty { null },
            levels = enabledLevels,
            sinceEpochMillis = windowStart(),
        )
    }

    /**
     * Changed only through toggleColumn, which keeps at least one column visible.
     */
    var visibleColumns by mutableStateOf(LogColumn.DEFAULT_VISIBLE)
        private set

    // ---------------------------- display + freeze-on-scroll (newest at the top)
    // The Flow's latest output lands in [latest]. While scrolled to the top it's released straight
    // to [displayed]; while scrolled down it's held back and only the new-arrivals count grows.
    var displayed by mutableStateOf<List<LogRecord>>(emptyList())
        private set
    /**
     * A size difference, not a per-record count: with 10 rows shown and a 14-row emission held
     * back, this is 4.
     */
    var pendingCount by mutableStateOf(0)
        private set
    /**
     * Plain field, not Compose state: it only holds the newest emission until it is released.
     */
    private var latest: List<LogRecord> = emptyList()
    /**
     * Starts true so the first emission is shown at once instead of being held back.
     */
    private var atTop: Boolean = true

    /** Bumps to ask the list to jump back to the top (the newest row) after pending records are released. */
    var scrollToTopTicket by mutableStateOf(0)
        private set

    // ---------------------------------------------------------------- dialogs / sheets
    var selectedRecord by mutableStateOf<LogRecord?>(null)
    var confirmingClear by mutableStateOf(false)
    var choosingColumns by mutableStateOf(false)
    var choosingDuration by mutableStateOf(false)

    /**
     * Turning off the only enabled level is ignored.
     */
    fun toggleLevel(level: LogLevel) {
        // Never allow an empty set.
        if (enabledLevels == setOf(level)) return
        enabledLevels = if (level in enabledLevels) enabledLevels - level else enabledLevels + level
    }

    /** Converts [window] into the query's absolute start time. */
    private fun windowStart(): Long = when (val current = window) {
        is LogWindow.All -> 0L
        is LogWindow.NewOnly -> current.openedAtEpochMillis
        is LogWindow.LastDuration -> nowEpochMillis() - current.minutes * MILLIS_PER_MINUTE
    }

    fun toggleColumn(column: LogColumn) {
        // Never allow zero visible columns — there would be nothing left to read.
        if (visibleColumns == setOf(column)) return
        visibleColumns = if (column in visibleColumns) visibleColumns - column else visibleColumns + column
    }

    /** Feeds the freeze-on-scroll display buffer: released straight to [displayed] at the top,
     *  held back with a new-arrivals count everywhere else. */
    fun onRecords(records: List<LogRecord>) {
        // Stored even when frozen, so a later release shows the newest emission, not the one that
        // was on screen.
        latest = records
        if (atTop) {
            displayed = records
            pendingCount = 0
        } else {
            // Only *new arrivals* count — a filter/window re-query can drop records, which must not
            // render as a negative number of logs.
            pendingCount = (records.size - displayed.size).coerceAtLeast(0)
        }
    }

    /** Reaching the top releases the backlog; leaving the top freezes again. */
    fun onScrolledToTopChanged(isAtTop: Boolean) {
        // Leaving the top only flips the flag; [displayed] stays as it is until the next release.
        atTop = isAtTop
        if (isAtTop) releasePending()
    }

    /** Shows the backlog and asks the list to jump to the newest row. */
    fun releasePending() {
        displayed = latest
        pendingCount = 0
        // A counter rather than a flag, so every request is a new value even when two come in a
        // row.
        scrollToTopTicket += 1
    }

    /** A filter/window input changed: the on-screen buffers are now for the old query — clear them
     *  until the new query's first emission lands. */
    fun onQueryChanged() {
        // [atTop] is left as is: if scrolled down, the next emission is compared against this
        // empty list, so a 20-row result shows 20 pending.
        displayed = emptyList()
        latest = emptyList()
        pendingCount = 0
    }

    private companion object {
        /**
         * A 15-minute window at now = 1_000_000 gives a floor of 1_000_000 - 900_000 = 100_000.
         */
        const val MILLIS_PER_MINUTE = 60_000L
    }
}
