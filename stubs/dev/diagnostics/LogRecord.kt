// Stands in for dev.diagnostics.LogRecord, the stored log line of the outside diagnostics library.
package dev.diagnostics

/**
 * One log line as stored and shown.
 *
 * @param id increasing number given when the line is stored; later lines have higher ids.
 * @param timestamp when the line was logged, in epoch milliseconds.
 * @param filterTag the id the line is attached to (an event), or null for an unattached line.
 * @param className the logging call site's class, when known; likewise [methodName],
 *   [fileName] and [line].
 * @param exception the stack trace of the attached throwable, if any.
 * @param data the attached data map as text (one `key=value` a line), if any.
 */
data class LogRecord(
    val id: Long,
    val timestamp: Long,
    val level: LogLevel,
    val tag: String,
    val message: String,
    val filterTag: String? = null,
    val className: String? = null,
    val methodName: String? = null,
    val fileName: String? = null,
    val line: Int? = null,
    val exception: String? = null,
    val data: String? = null,
)
