package com.ralrazo.data.location

import kotlinx.serialization.json.Json

/**
 * Stores a [Location] in a plain [String] field as JSON. Text that is not JSON, or fails to
 * parse, is read back as a bare label.
 */
object LocationCodec {

    private val json = Json {
        // Stored JSON with fields that Location lacks still decodes instead of falling back to a
        // label.
        ignoreUnknownKeys = true
        // Every field is written, including those still at their defaults.
        encodeDefaults = true
    }

    /** The whole [Location] as JSON. */
    fun encode(location: Location): String =
        json.encodeToString(Location.serializer(), location)

    /** Whatever is in the field becomes a [Location]; anything that fails to parse is just text. */
    fun decode(raw: String): Location {
        val trimmed = raw.trim()
        // Only text that starts with "{" is tried as JSON. Anything else goes straight to a label.
        if (trimmed.startsWith("{")) {
            runCatching { json.decodeFromString(Location.serializer(), trimmed) }
                .getOrNull()
                ?.let { return it }
        }
        // The label is built from the untrimmed text.
        return Location.label(raw)
    }
}
