package com.ralrazo.ui.components.notes

import kotlinx.coroutines.delay

/**
 * Debounced autosave step: for a non-null [noteBody], waits 800 ms and then saves the page
 * through [NotePageState.saveIfChanged], which writes only if the markdown changed.
 */
internal suspend fun autosaveWhileWriting(state: NotePageState, noteBody: String?) {
    if (noteBody == null) return
    // A cancel during this wait skips the save entirely.
    delay(800L)
    state.saveIfChanged()
}
