package com.ralrazo.notes

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Sharing an event's notes file, or null where there is nothing to share with.
 */
val LocalNoteSharing = staticCompositionLocalOf<NoteSharing?> { null }
