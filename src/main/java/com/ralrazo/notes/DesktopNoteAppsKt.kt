@file:JvmName("DesktopNoteAppsKt")

package com.ralrazo.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The desktop [NoteApps], remembered across recompositions. */
@Composable
internal fun rememberPlatformNoteApps(): NoteApps? = remember { DesktopNoteApps() }
