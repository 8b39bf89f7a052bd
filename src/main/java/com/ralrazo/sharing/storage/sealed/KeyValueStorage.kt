package com.ralrazo.sharing.storage.sealed

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** Named text values kept for the sharing modules, as preferences are kept. */
interface KeyValueStorage {
    fun getString(key: String): String?

    /** Sets [key] to [value]; null removes it. */
    fun putString(key: String, value: String?)

    fun keys(): Set<String>
}

/**
 * A [KeyValueStorage] in one JSON file, read on every access and written whole on every change
 * (through a temporary file, so a crash leaves the old or the new file). The file is readable by
 * its owner only, as it holds the install's keys.
 */
class FileKeyValueStorage(private val file: File) : KeyValueStorage {
    private val lock: Any = locks.getOrPut(file.absoluteFile.path) { Any() }

    override fun getString(key: String): String? = synchronized(lock) { read()[key] }

    override fun putString(key: String, value: String?) = synchronized(lock) {
        val values = read().toMutableMap()
        if (value == null) values.remove(key) else values[key] = value
        write(values)
    }

    override fun keys(): Set<String> = synchronized(lock) { read().keys }

    private fun read(): Map<String, String> {
        if (!file.exists()) return emptyMap()
        val text = file.readText()
        if (text.isBlank()) return emptyMap()
        return (Json.parseToJsonElement(text) as JsonObject).mapValues { it.value.jsonPrimitive.content }
    }

    private fun write(values: Map<String, String>) {
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString())
        temp.setReadable(false, false)
        temp.setReadable(true, true)
        temp.setWritable(false, false)
        temp.setWritable(true, true)
        if (!temp.renameTo(file)) {
            file.delete()
            temp.renameTo(file)
        }
    }

    private companion object {
        /** One lock per file, so stores opened twice on the same file do not lose each other's writes. */
        val locks = ConcurrentHashMap<String, Any>()
    }
}
