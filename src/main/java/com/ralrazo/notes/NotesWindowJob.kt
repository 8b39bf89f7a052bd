package com.ralrazo.notes

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** What a [NotesWindowJob] run did to the occurrence folders. */
data class NotesWindowSummary(
    /** Folders made for occurrences that came into the window. */
    val created: Int,
    /** Empty folders the job had made, removed once their occurrence left the window. */
    val removed: Int,
    /** Folders the job had made that now hold notes, left in place and no longer its own. */
    val kept: Int,
)

/**
 * The occurrence folders the notes window made, kept in [file] as paths inside the vault, so a
 * folder is only ever removed by the job that made it.
 */
class GeneratedNotes(private val file: File) {

    /** The folders made and not yet removed or handed over. */
    fun all(): Set<String> =
        if (!file.isFile) emptySet()
        else runCatching { json.decodeFromString(list, file.readText()).toSet() }.getOrDefault(emptySet())

    /** Keeps [paths] as the made folders. */
    fun set(paths: Set<String>) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(list, paths.sorted()))
    }

    private companion object {
        val json = Json
        val list = ListSerializer(String.serializer())
    }
}

/**
 * Brings the occurrence folders of [vault] in line with the notes window: makes a folder for each
 * wanted occurrence that has none, and removes the folders it made earlier whose occurrence has
 * left the window, as long as nobody wrote anything in them.
 */
class NotesWindowJob(
    private val vault: NotesFolder,
    private val generated: GeneratedNotes,
) {
    /** Applies [wanted] (occurrence folders by event folder) and says what changed. */
    fun run(wanted: Map<String, Set<OccurrenceFolder>>): NotesWindowSummary {
        val made = generated.all().toMutableSet()
        val wantedPaths = mutableSetOf<String>()
        var created = 0
        for ((eventFolder, occurrences) in wanted) {
            for (occurrence in occurrences) {
                // An occurrence that already has a folder for its first day keeps it, whatever end
                // the folder's name gives.
                val existing = vault.list(eventFolder) { it.isDirectory }
                    .firstOrNull { OccurrenceFolder.parse(it)?.start == occurrence.start }
                val path = "$eventFolder/${existing ?: occurrence.name}"
                wantedPaths += path
                if (existing == null && vault.ensureFolder(path) != null) {
                    made += path
                    created++
                }
            }
        }
        var removed = 0
        var kept = 0
        for (path in made.toList()) {
            if (path in wantedPaths) continue
            val dir = vault.resolve(path)
            when {
                dir == null || !dir.isDirectory -> made -= path
                dir.list().isNullOrEmpty() -> if (dir.delete()) { made -= path; removed++ }
                else -> { made -= path; kept++ }
            }
        }
        generated.set(made)
        return NotesWindowSummary(created = created, removed = removed, kept = kept)
    }
}
