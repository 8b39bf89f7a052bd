package com.ralrazo.ui.components.notes

import com.ralrazo.notes.NoteApp
import com.ralrazo.notes.NoteApps
import kotlinx.coroutines.CoroutineScope

/** Loads the apps that can open a note file. */
private class NoteAppsLoader(private val apps: NoteApps) {

    /**
     * Suspends until apps.available() returns, and passes its list through unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<NoteApp> = apps.available()
}
