package com.ralrazo.link

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's own links and codes. Each module that has some registers a [Reader] at start-up
 * (see installAppHooks); [parse] asks them in turn.
 */
object CalenditeLink {
    /** Recognises a module's links. */
    fun interface Reader {
        fun read(text: String): ScannedPayload?
    }

    private val readers = CopyOnWriteArrayList<Reader>()

    /** Adds [reader]; registering the same one twice keeps one. */
    fun register(reader: Reader) {
        readers.addIfAbsent(reader)
    }

    /** What [text] is, by the first reader that recognises it; null when none does. */
    fun parse(text: String): ScannedPayload? = readers.firstNotNullOfOrNull { it.read(text.trim()) }
}
