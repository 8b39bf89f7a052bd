package com.ralrazo.data.location

import obnotor.composeapp.generated.resources.Res

import com.ralrazo.models.TimeZoneBoundaries

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Loads the bundled time zone boundaries into [TimeZoneBoundaries] once per process. */
object TimeZoneBoundariesLoader {

    private val resourcePath = "files/timezones/timezone_boundaries.json"

    private val initialiseMutex = Mutex()
    private var initialised = false

    /** Read the resource, parse it, and register it. No cost on repeat calls. */
    suspend fun ensureInitialised() {
        if (initialised) return
        initialiseMutex.withLock {
            // Rechecked under the lock so callers queued behind the first load skip reloading.
            if (initialised) return@withLock
            val bytes = Res.readBytes(resourcePath)
            TimeZoneBoundaries.load(bytes.decodeToString())
            // Set last: if reading or parsing throws, the next call retries.
            initialised = true
        }
    }

    internal fun resetForTests() { initialised = false }
}
