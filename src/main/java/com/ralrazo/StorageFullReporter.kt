/*
 * Adapts a CalendarState into an (operation, error) callback that forwards to reportStorageFull.
 */
package com.ralrazo

private class StorageFullReporter(
    private val state: CalendarState
) : (String, Throwable) -> Unit {
    override fun invoke(operation: String, error: Throwable) {
        state.reportStorageFull(operation, error)
    }
}
