package com.ralrazo.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The applications a note can be opened with, and the remembered choice among them.
 */
interface NoteApps {
    /** The applications offered for opening a note. */
    fun available(): List<NoteApp>

    /** The remembered application, or null when none is remembered. */
    fun chosen(): NoteApp?

    /** Remembers [app]; null forgets the choice. */
    fun choose(app: NoteApp?)

    /** Opens [address] with [app]; false if that failed. */
    fun open(address: String, app: NoteApp): Boolean
}

/** Note apps provided from above; null when none was provided. */
val LocalNoteApps = staticCompositionLocalOf<NoteApps?> { null }

/** The provided note apps, falling back to the platform's own. */
@Composable
fun rememberNoteApps(): NoteApps? = LocalNoteApps.current ?: rememberPlatformNoteApps()
