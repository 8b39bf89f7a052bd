package com.ralrazo.categories

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The embedded rows of tags, events and catalogue entries. */
interface EmbeddingStore {
    /** Every row. */
    fun all(): List<EmbeddingRow>

    /** The rows of [kind]. */
    fun byKind(kind: CategoryKind): List<EmbeddingRow> = all().filter { it.kind == kind }

    /** Writes [row], replacing any row with its id. */
    fun upsert(row: EmbeddingRow)

    /** Drops the row [id]. */
    fun delete(id: String)

    /** Drops every row of the category [refId]. */
    fun deleteByRef(refId: String)

    /** Marks every row of the category [refId] dirty. */
    fun markDirtyByRef(refId: String)
}

/**
 * An [EmbeddingStore] held in memory and, when [file] is given, kept in that file as JSON:
 * read on first use and written after each change.
 */
class FileEmbeddingStore(private val file: File? = null) : EmbeddingStore {

    private var rows: LinkedHashMap<String, EmbeddingRow>? = null

    @Synchronized
    override fun all(): List<EmbeddingRow> = loaded().values.toList()

    @Synchronized
    override fun upsert(row: EmbeddingRow) {
        loaded()[row.id] = row
        save()
    }

    @Synchronized
    override fun delete(id: String) {
        if (loaded().remove(id) != null) save()
    }

    @Synchronized
    override fun deleteByRef(refId: String) {
        if (loaded().values.removeAll { it.refId == refId }) save()
    }

    @Synchronized
    override fun markDirtyByRef(refId: String) {
        val held = loaded()
        val marked = held.values.filter { it.refId == refId && !it.dirty }
        marked.forEach { held[it.id] = it.copy(dirty = true) }
        if (marked.isNotEmpty()) save()
    }

    // An unreadable file starts the store empty; the rows are embedded again on the next refresh.
    private fun loaded(): LinkedHashMap<String, EmbeddingRow> = rows ?: LinkedHashMap<String, EmbeddingRow>().also { map ->
        val f = file
        if (f != null && f.isFile) {
            runCatching { json.decodeFromString(serializer, f.readText()) }
                .getOrDefault(emptyList())
                .forEach { map[it.id] = it }
        }
        rows = map
    }

    private fun save() {
        val f = file ?: return
        f.parentFile?.mkdirs()
        f.writeText(json.encodeToString(serializer, loaded().values.toList()))
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(EmbeddingRow.serializer())
    }
}
