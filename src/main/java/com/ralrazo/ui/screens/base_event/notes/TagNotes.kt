/*
 * Builds per-tag groups of note files for an event. The composable reads the files off the main
 * thread, and the helper removes paths repeated across tags and derives titles from encoded paths.
 */
package com.ralrazo.ui.screens.base_event.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState

import com.ralrazo.models.EventTag
import com.ralrazo.ui.platform.rememberFileTextReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Notes contributed by the event's tags.
 */
@Composable
fun rememberTagNotes(tags: List<EventTag>): List<TagNoteGroup> {
    val read = rememberFileTextReader()
    // Restarts whenever tags changes and yields an empty list until the read finishes.
    return produceState(emptyList(), tags) {
        value = withContext(Dispatchers.Default) {
            // A failed read becomes null, so that note gets empty text instead of failing the
            // whole list.
            tagNoteGroups(tags) { path -> runCatching { read(path) }.getOrNull() }
        }
    }.value
}

internal fun tagNoteGroups(tags: List<EventTag>, read: (String) -> String?): List<TagNoteGroup> {
    // A path already taken by an earlier tag is skipped, and a tag left with no new paths yields
    // no group.
    val seen = LinkedHashSet<String>()
    return tags.mapNotNull { tag ->
        val notes = tag.defaults.defaultNotePaths.filter(seen::add).map { path ->
            TagNote(path, tagNoteTitle(path), read(path).orEmpty())
        }
        notes.takeIf { it.isNotEmpty() }?.let { TagNoteGroup(tag, it) }
    }
}

internal fun tagNoteTitle(path: String): String {
    // For example, "docs%2Fa%3Ab.md" decodes to "docs/a:b.md" and ends as "b".
    val title = path
        .replace("%2F", "/")
        .replace("%3A", ":")
        .replace("%20", " ")
        .substringAfterLast('/')
        .substringAfterLast(':')
        .removeSuffix(".md")
    return title.ifBlank { "Note" }
}
