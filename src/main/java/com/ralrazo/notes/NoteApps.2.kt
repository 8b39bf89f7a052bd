package com.ralrazo.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/** Note apps provided from above; null when none was provided. */
val LocalNoteApps = staticCompositionLocalOf<NoteApps?> { null }

/** The provided note apps, falling back to the platform's own. */
@Composable
fun rememberNoteApps(): NoteApps? = LocalNoteApps.current ?: rememberPlatformNoteApps()
