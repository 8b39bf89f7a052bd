package com.ralrazo.notificationhistory

import com.ralrazo.securestorage.AppDataFolder
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The History of notices: every [Notice] the app posted or held back, newest first, kept in a
 * file in the app's data folder. [unread] counts the rows not yet read.
 */
object NotificationHistory {

    private val _unread = MutableStateFlow(0)

    /** How many rows are unread; follows [record], [markAllRead] and [refresh]. */
    val unread: StateFlow<Int> = _unread.asStateFlow()

    /** Where the rows are kept; tests point it elsewhere. */
    var file: () -> File = { File(AppDataFolder.root(), "notification-history.json") }

    /** Clock for [NoticeEntry.sentAtMillis]. */
    var now: () -> Long = { Clock.System.now().toEpochMilliseconds() }

    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(NoticeEntry.serializer())
    private val lock = Any()

    /** Whether History can be kept here; on the desktop it always can. */
    fun isAvailable(): Boolean = true

    /** The More row's detail line for [unread] unread rows. */
    fun moreDetail(unread: Int): String = when (unread) {
        0 -> "Nothing new"
        1 -> "1 unread"
        else -> "$unread unread"
    }

    /** Adds [notice] as a new unread row at the top. */
    fun record(notice: Notice) {
        synchronized(lock) {
            val rows = read()
            val id = (rows.maxOfOrNull { it.id } ?: 0L) + 1
            write(listOf(NoticeEntry(id, now(), notice, read = false)) + rows.take(MAX_ROWS - 1))
        }
    }

    /** Every row, newest first. */
    fun entries(): List<NoticeEntry> = synchronized(lock) { read() }

    /** Marks every row read. */
    fun markAllRead() {
        synchronized(lock) { write(read().map { it.copy(read = true) }) }
    }

    /** Reads the rows again, so [unread] follows changes made elsewhere. */
    fun refresh() {
        synchronized(lock) { _unread.value = read().count { !it.read } }
    }

    // A missing or unreadable file reads as no rows.
    private fun read(): List<NoticeEntry> {
        val f = file()
        if (!f.isFile) return emptyList()
        return runCatching { json.decodeFromString(serializer, f.readText()) }.getOrDefault(emptyList())
    }

    private fun write(rows: List<NoticeEntry>) {
        val f = file()
        f.parentFile?.mkdirs()
        f.writeText(json.encodeToString(serializer, rows))
        _unread.value = rows.count { !it.read }
    }

    /** Rows kept at most; the oldest go first. */
    private const val MAX_ROWS = 200
}
