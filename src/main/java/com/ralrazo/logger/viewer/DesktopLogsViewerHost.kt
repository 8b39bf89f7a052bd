package com.ralrazo.logger.viewer

import com.ralrazo.logger.LogHistory
import com.ralrazo.logger.Logger
import com.ralrazo.logger.TraceSources
import com.ralrazo.logger.stream.DeviceCodes
import com.ralrazo.logger.stream.LogStreamServer
import com.ralrazo.logger.stream.LogStreamStatus
import dev.diagnostics.LogQuery
import dev.diagnostics.LogRecord
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.lang.management.ManagementFactory
import java.net.InetAddress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The desktop's log viewer host: the viewer reads [history], Share copies to the clipboard (the
 * desktop has no share sheet), and "Stream logs to network" runs a [LogStreamServer] over the
 * same history, carrying the registered [TraceSources] too.
 *
 * @param bindAddress where the log stream listens: the `logstream.bindAddress` system property
 *   when set (e.g. `127.0.0.1` to keep it on this machine), every interface otherwise.
 */
class DesktopLogsViewerHost(
    private val history: LogHistory = Logger.history,
    bindAddress: String = System.getProperty(BIND_ADDRESS_PROPERTY) ?: LogStreamServer.ANY_ADDRESS,
) : LogsViewerHost {

    private val deviceName: String =
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() } ?: "desktop"

    /** Derived from the machine's name, so it stays the same from run to run. */
    override val logStreamDeviceCode: String = DeviceCodes.fromSeed(deviceName.encodeToByteArray())

    private val server = LogStreamServer(
        recentRecords = { limit -> history.recent(limit) },
        live = history.live,
        deviceName = deviceName,
        deviceCode = logStreamDeviceCode,
        // The catch-up covers this run: it starts when the program started.
        historySinceEpochMillis = { ManagementFactory.getRuntimeMXBean().startTime },
        // No service discovery here: the port is shown in the toggle's status line.
        advertise = { { } },
        schemaLines = { TraceSources.schemaLines() },
        snapshotLines = { TraceSources.snapshotLines() },
        extraLines = TraceSources.lines,
        bindAddress = bindAddress,
    )

    override val logStreamStatus: StateFlow<LogStreamStatus> = server.status

    override fun setLogStreaming(enabled: Boolean) {
        if (enabled) server.start() else server.stop()
    }

    override fun observe(query: LogQuery): Flow<List<LogRecord>> = history.observe(query)

    override suspend fun knownFilterTags(): List<String> = history.filterTags()

    override suspend fun clearAll() = history.clear()

    override fun shareText(text: String) {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

    /** A desktop window has no orientation to change; the table already has the window's width. */
    override fun requestLandscape(wanted: Boolean) {}

    companion object {
        /** System property naming the address the log stream listens on. */
        const val BIND_ADDRESS_PROPERTY = "logstream.bindAddress"
    }
}
