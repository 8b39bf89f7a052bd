package com.ralrazo.notes

import androidx.compose.runtime.compositionLocalOf

/**
 * The event-notes store, or null where there is none, so anything consuming it must tolerate that.
 */
val LocalEventNotesStore = compositionLocalOf<EventNotesStore?> { null }
