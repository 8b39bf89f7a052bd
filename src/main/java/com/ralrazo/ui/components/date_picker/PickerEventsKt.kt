@file:JvmName("PickerEventsKt")

package com.ralrazo.ui.components.date_picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/** Supply an event source to every picker below; leave unset for none. */
val LocalPickerEvents = compositionLocalOf<PickerEvents?> { null }

/**
 * Builds the event cache for the current [LocalPickerEvents] source, rebuilt
 * whenever that source changes.
 */
@Composable
fun rememberPickerEventCache(): PickerEventCache {
    val source = LocalPickerEvents.current
    val scope = rememberCoroutineScope()
    // Keyed on source so a new provider gets a fresh cache; the scope is cancelled when this
    // leaves composition.
    return remember(source) { PickerEventCache(source, scope) }
}
