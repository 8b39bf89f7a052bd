package com.ralrazo.logger.viewer

/**
 * The NewOnly bound is inclusive, and LastDuration counts minutes, not milliseconds.
 */
sealed interface LogWindow {
    /** All events. */
    data object All : LogWindow

    /** Only events recorded at or after [openedAtEpochMillis]. */
    data class NewOnly(val openedAtEpochMillis: Long) : LogWindow

    /** Only events in the last [minutes] minutes. */
    data class LastDuration(val minutes: Int) : LogWindow
}
