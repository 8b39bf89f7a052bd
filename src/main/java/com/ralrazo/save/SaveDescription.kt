package com.ralrazo.save

import com.ralrazo.data.isStorageFull
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.NotesEvent

/**
 * Write the description of [event] through [writeDescriptionResult].
 *
 * A full storage is reported through [onStorageFull]; any other failure is
 * logged as a warning.
 *
 * @return true if the description was written.
 */
fun EventNotesStore.saveDescription(
    event: NotesEvent,
    text: String,
    onStorageFull: () -> Unit,
): Boolean {
    // Only the failure of the result is used. Success carries nothing needed here.
    val failure = writeDescriptionResult(event, text).exceptionOrNull()
    if (failure == null) return true

    // A full storage goes only to the handler and is never logged.
    if (failure.isStorageFull()) {
        onStorageFull()
    } else {
        Logger.warning(LogTags.NOTES, "Description not saved for \"${event.title}\"", throwable = failure)
    }

    return false
}
