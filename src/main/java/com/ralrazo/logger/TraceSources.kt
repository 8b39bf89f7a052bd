package com.ralrazo.logger

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge

/**
 * A module's own trace, carried by the log stream beside the log records as ready-made lines.
 */
interface TraceSource {
    /** Lines describing this trace's line kinds, sent once after the hello. */
    fun schemaLines(): List<String> = emptyList()

    /** Lines holding this trace's current state, sent before the catch-up. */
    suspend fun snapshotLines(): List<String> = emptyList()

    /** This trace's live lines. */
    val lines: Flow<String>
}

/**
 * The trace sources registered at start-up (see installAppHooks). The log stream sends their
 * schema and snapshot lines to each consumer and merges their live lines into the tail.
 */
object TraceSources {
    private val sources = CopyOnWriteArrayList<TraceSource>()

    /** Adds [source]; registering the same source twice keeps one. */
    fun register(source: TraceSource) {
        sources.addIfAbsent(source)
    }

    /** Every source's schema lines, in registration order. */
    fun schemaLines(): List<String> = sources.flatMap { it.schemaLines() }

    /** Every source's snapshot lines, in registration order. */
    suspend fun snapshotLines(): List<String> = sources.flatMap { it.snapshotLines() }

    /** The live lines of every source, merged; the sources are read when collection starts. */
    val lines: Flow<String> = flow { emitAll(sources.map { it.lines }.merge()) }
}
