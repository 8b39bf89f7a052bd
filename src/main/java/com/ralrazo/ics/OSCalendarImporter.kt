package com.ralrazo.ics

/**
 * Reader for the phone's own calendar, on a platform that has none.
 *
 * This reports that through its outcome rather than throwing.
 */
class OSCalendarImporter {

    /** Always fails, as there is no device calendar to read here. */
    suspend fun importEvents(): OSCalendarImportResult =
        OSCalendarImportResult.Failed("There is no device calendar on this platform")

    /** Nothing to observe here; [onChange] is never called. */
    fun startObserving(onChange: () -> Unit) {
    }

    /** Nothing was registered, so there is nothing to withdraw. */
    fun stopObserving() {
    }
}
