package com.ralrazo.calendarsync.caldav

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * A Radicale CalDAV server (Debian's `radicale`) on 127.0.0.1 at a free port, holding one user
 * with a plain-text password and the calendars given, in a temporary storage folder. [close] stops
 * it and removes the folder.
 *
 * @param calendars collection name to its `.Radicale.props` JSON.
 */
class Radicale(
    val user: String = "alice",
    val password: String = "open sesame",
    calendars: Map<String, String> = emptyMap(),
) : AutoCloseable {
    private val dir: File = Files.createTempDirectory("radicale").toFile()
    val port: Int = ServerSocket(0).use { it.localPort }
    val url: String = "http://127.0.0.1:$port"
    private val process: Process

    init {
        val users = File(dir, "users").apply { writeText("$user:$password\n") }
        val storage = File(dir, "storage")
        for ((name, props) in calendars) {
            File(storage, "collection-root/$user/$name").apply { mkdirs() }
                .resolve(".Radicale.props").writeText(props)
        }
        val config = File(dir, "config").apply {
            writeText(
                """
                [server]
                hosts = 127.0.0.1:$port
                [auth]
                type = htpasswd
                htpasswd_filename = ${users.absolutePath}
                htpasswd_encryption = plain
                [rights]
                type = owner_only
                [storage]
                filesystem_folder = ${storage.absolutePath}
                [logging]
                level = warning
                """.trimIndent(),
            )
        }
        process = ProcessBuilder("radicale", "--config", config.absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(File(dir, "log"))
            .start()
        waitUntilListening()
    }

    /** The `.ics` files stored in calendar [name]. */
    fun storedEvents(name: String): List<String> =
        File(dir, "storage/collection-root/$user/$name").listFiles { f -> f.name.endsWith(".ics") }
            ?.map { it.readText() }.orEmpty()

    private fun waitUntilListening() {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            check(process.isAlive) { "radicale stopped: " + File(dir, "log").readText() }
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("radicale did not start listening on $port")
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }

    companion object {
        /** Props of a calendar collection holding events. */
        fun eventCalendar(displayName: String, colour: String? = null): String =
            """{"tag": "VCALENDAR", "D:displayname": "$displayName", "C:supported-calendar-component-set": "VEVENT"""" +
                (colour?.let { """, "ICAL:calendar-color": "$it"""" } ?: "") + "}"

        /** Props of a calendar collection holding only tasks. */
        fun taskList(displayName: String): String =
            """{"tag": "VCALENDAR", "D:displayname": "$displayName", "C:supported-calendar-component-set": "VTODO"}"""
    }
}
