/*
 * Starts the desktop log viewer's stream on loopback and reads it through a socket, one JSON
 * object per line. The order is checked: hello with the device code, snapshot lines from trace
 * sources, records already in history, a live marker, then records appended after the connection.
 * The status goes to Active with a port, and back to Off when streaming is switched off in
 * finally, so a failed assertion still stops the stream.
 */
package com.ralrazo.logger

import com.ralrazo.logger.stream.LogStreamStatus
import com.ralrazo.logger.viewer.DesktopLogsViewerHost
import dev.diagnostics.LogLevel
import dev.diagnostics.LogRecord
import java.io.BufferedReader
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LogStreamTest {

    /**
     * Every field is read as a primitive and turned into a string, so a nested value in a line
     * throws.
     */
    private fun BufferedReader.next(): Map<String, String> =
        Json.parseToJsonElement(readLine()).jsonObject.mapValues { it.value.jsonPrimitive.content }

    @Test
    fun `a consumer on loopback gets hello, snapshot, catch-up, live marker and live lines`() = runBlocking {
        // The source sends one snapshot line and never any live lines, which makes its snapshot
        // easy to find in the stream.
        TraceSources.register(object : TraceSource {
            override suspend fun snapshotLines() = listOf("{\"type\":\"snapshot\",\"source\":\"test\"}\n")
            override val lines = emptyFlow<String>()
        })
        val history = LogHistory()
        val host = DesktopLogsViewerHost(history, bindAddress = "127.0.0.1")
        // This record is added before streaming starts, so it can only arrive as catch-up before
        // the live marker.
        history.append(LogRecord(0, 0, LogLevel.WARNING, "T", "before connecting", filterTag = "ev-1"))

        host.setLogStreaming(true)
        // The Active status carries the port to connect to; if it does not appear within five
        // seconds, the test fails.
        val status = withTimeout(5_000) { host.logStreamStatus.filterIsInstance<LogStreamStatus.Active>().first() }
        try {
            Socket("127.0.0.1", status.port).use { socket ->
                socket.soTimeout = 5_000
                val reader = socket.getInputStream().bufferedReader()
                // Other registered trace sources may add schema and snapshot lines of their own.
                val upToLive = generateSequence { reader.next() }.takeWhile { it["type"] != "live" }.toList()
                val hello = upToLive.first()
                assertEquals("hello", hello["type"])
                assertEquals(host.logStreamDeviceCode, hello["code"])
                // indexOf gives −1 if the snapshot line is missing, which then fails the range
                // check below.
                val snapshot = upToLive.indexOf(mapOf("type" to "snapshot", "source" to "test"))
                val records = upToLive.filter { it["type"] == "record" }
                assertEquals(listOf(listOf("before connecting", "ev-1", "WARNING")),
                    records.map { listOf(it["message"], it["filterTag"], it["level"]) })
                // The snapshot must come after hello and before the catch-up record.
                assertTrue(snapshot in 1 until upToLive.indexOf(records.single()))

                history.append(LogRecord(0, 0, LogLevel.ERROR, "T", "after connecting"))
                val live = reader.next()
                // This is the second record in this history, so its id is 2.
                assertEquals(listOf("record", "after connecting", "2"), listOf(live["type"], live["message"], live["id"]))
            }
        } finally {
            host.setLogStreaming(false)
        }
        // After switching off, the status goes back to Off.
        assertEquals(LogStreamStatus.Off, host.logStreamStatus.value)
    }
}
