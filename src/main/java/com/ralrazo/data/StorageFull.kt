package com.ralrazo.data

/**
 * Does this failure, or one of its causes, mean the device cannot hold any more data?
 *
 * A throwable matches when its simple class name is one of [StorageFullClasses], or when its
 * message contains one of [StorageFullWords]. The cause chain is followed for at most
 * [MaxCauses] throwables.
 */
fun Throwable.isStorageFull(): Boolean = generateSequence(this) { thrown ->
    // Stop when a cause refers back to the throwable itself, which would otherwise make an
    // endless chain.
    thrown.cause?.takeIf { it !== thrown }
}.take(MaxCauses).any { thrown ->
    thrown::class.simpleName in StorageFullClasses || thrown.message?.let { message ->
        StorageFullWords.any { word -> word in message }
    } == true
}


/**
 * How many throwables of a cause chain are inspected at most, so that a chain that never
 * ends cannot keep the check running forever.
 */
private const val MaxCauses = 8


/**
 * Simple class names of exceptions that mean storage is full.
 *
 * Compared by name rather than with `is`, so no link to the library that threw is needed.
 */
private val StorageFullClasses = setOf("SQLiteFullException", "SQLiteDiskIOException")

/**
 * Words in a failure's message that mean a write landed on a full device.
 *
 * `ENOSPC` is the error code, "No space left on device" is its text, and
 * "database or disk is full" is SQLite's own statement of the same fact.
 */
private val StorageFullWords = listOf(
    "ENOSPC",
    "No space left on device",
    "database or disk is full",
)
