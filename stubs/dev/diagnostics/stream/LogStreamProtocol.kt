// Stands in for dev.diagnostics.stream.LogStreamProtocol, the line format of the outside
// diagnostics library's log stream.
package dev.diagnostics.stream

import dev.diagnostics.LogRecord
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The log stream's lines: one JSON object a line, each ending in a newline, told apart by its
 * `type` ("hello", "record" or "live"). Absent record fields are left out.
 */
object LogStreamProtocol {

    /** Version of the line format, sent in the hello line. */
    private const val VERSION = 1

    /** The first line of a connection: who is streaming. */
    fun helloLine(appName: String, deviceName: String, deviceCode: String): String = line(
        buildJsonObject {
            put("type", "hello")
            put("version", VERSION)
            put("app", appName)
            put("device", deviceName)
            put("code", deviceCode)
        },
    )

    /** One log record. */
    fun recordLine(record: LogRecord): String = line(
        buildJsonObject {
            put("type", "record")
            put("id", record.id)
            put("timestamp", record.timestamp)
            put("level", record.level.name)
            put("tag", record.tag)
            put("message", record.message)
            record.filterTag?.let { put("filterTag", it) }
            record.className?.let { put("class", it) }
            record.methodName?.let { put("method", it) }
            record.fileName?.let { put("file", it) }
            record.line?.let { put("line", it) }
            record.exception?.let { put("exception", it) }
            record.data?.let { put("data", it) }
        },
    )

    /** Marks the end of the catch-up: every line after it is live. */
    fun liveLine(): String = line(buildJsonObject { put("type", "live") })

    private fun line(json: JsonObject): String = "$json\n"
}
