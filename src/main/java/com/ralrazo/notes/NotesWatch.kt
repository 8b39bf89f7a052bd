package com.ralrazo.notes

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchService
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What happens to the notes: [revision] goes up whenever note files change, so what shows notes
 * reads them again; listeners hear when an event's notes are opened or saved.
 */
object NotesWatch {

    /** Told when an event's notes are opened or saved. */
    interface Listener {
        fun opened(event: NotesEvent) {}
        fun saved(event: NotesEvent) {}
    }

    private val _revision = MutableStateFlow(0)

    /** Goes up by one each time note files change. */
    val revision: StateFlow<Int> = _revision.asStateFlow()

    private val listeners = CopyOnWriteArrayList<Listener>()

    /** Adds [listener]; the returned function removes it again. */
    fun listen(listener: Listener): () -> Unit {
        listeners += listener
        return { listeners -= listener }
    }

    /** An event's notes were opened. */
    fun opened(event: NotesEvent) = listeners.forEach { it.opened(event) }

    /** Notes of an event were written. */
    fun saved(event: NotesEvent) {
        listeners.forEach { it.saved(event) }
        filesChanged()
    }

    /** Note files changed, here or elsewhere. */
    fun filesChanged() = _revision.update { it + 1 }

    private var watcher: Thread? = null

    /**
     * Watches the notes under [root] for changes made outside the app, such as an edit in a
     * notes app, and counts each as [filesChanged]. Watching another root stops the last watch.
     */
    @Synchronized
    fun watch(root: File) {
        watcher?.interrupt()
        val service = runCatching { FileSystems.getDefault().newWatchService() }.getOrNull() ?: return
        watcher = Thread({ runWatch(service, root.toPath()) }, "notes-watch").apply {
            isDaemon = true
            start()
        }
    }

    private fun runWatch(service: WatchService, root: Path) {
        service.use {
            fun register(dir: Path) = runCatching {
                dir.toFile().walkTopDown().filter { it.isDirectory }.forEach { d ->
                    d.toPath().register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)
                }
            }
            register(root)
            while (!Thread.currentThread().isInterrupted) {
                val key = runCatching { service.take() }.getOrNull() ?: return
                val dir = key.watchable() as Path
                key.pollEvents().forEach { event ->
                    val changed = dir.resolve(event.context() as? Path ?: return@forEach)
                    // New folders are watched too, so notes added inside them are seen.
                    if (event.kind() == ENTRY_CREATE && changed.toFile().isDirectory) register(changed)
                }
                filesChanged()
                if (!key.reset() && dir == root) return
            }
        }
    }
}
