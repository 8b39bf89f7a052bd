package com.ralrazo.notes

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Which notes are kept from the people an event is shared with, by event id and note path,
 * kept in [file]. A note is shared unless it was kept private.
 */
class NotePrivacy(private val file: File) {

    /** Whether the note at [path] of event [eventId] is kept private. */
    @Synchronized
    fun isPrivate(eventId: String, path: String): Boolean = key(eventId, path) in read()

    /** Keeps the note at [path] of event [eventId] from the people the event is shared with. */
    @Synchronized
    fun keepPrivate(eventId: String, path: String) {
        val held = read()
        if (held.add(key(eventId, path))) write(held)
    }

    /** Lets the note at [path] of event [eventId] reach the people the event is shared with. */
    @Synchronized
    fun share(eventId: String, path: String) {
        val held = read()
        if (held.remove(key(eventId, path))) write(held)
    }

    private fun key(eventId: String, path: String) = "$eventId\u0000$path"

    private fun read(): MutableSet<String> =
        if (!file.isFile) mutableSetOf()
        else runCatching { json.decodeFromString(list, file.readText()) }.getOrDefault(emptyList()).toMutableSet()

    private fun write(keys: Set<String>) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(list, keys.sorted()))
    }

    private companion object {
        val json = Json
        val list = ListSerializer(String.serializer())
    }
}
