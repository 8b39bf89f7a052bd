package com.ralrazo.logger

import dev.diagnostics.LogLevel
import dev.diagnostics.LogRecord

/**
 * The app's logger: each line goes into [history] with its level, tag, call site, attached
 * throwable and data, and the event it concerns ([eventId], kept as the line's filter tag).
 * Debug lines are kept only while [LoggerConfiguration.developerMode] is on.
 */
object Logger {
    /** The lines of this run, read by the log viewer and the log stream. */
    val history = LogHistory()

    fun debug(
        tag: String,
        message: String,
        data: Map<String, Any?>? = null,
        throwable: Throwable? = null,
        eventId: String? = null,
    ) {
        if (!LoggerConfiguration.developerMode()) return
        log(LogLevel.DEBUG, tag, message, data, throwable, eventId)
    }

    fun warning(
        tag: String,
        message: String,
        data: Map<String, Any?>? = null,
        throwable: Throwable? = null,
        eventId: String? = null,
    ) = log(LogLevel.WARNING, tag, message, data, throwable, eventId)

    fun error(
        tag: String,
        message: String,
        data: Map<String, Any?>? = null,
        throwable: Throwable? = null,
        eventId: String? = null,
    ) = log(LogLevel.ERROR, tag, message, data, throwable, eventId)

    private fun log(
        level: LogLevel,
        tag: String,
        message: String,
        data: Map<String, Any?>?,
        throwable: Throwable?,
        eventId: String?,
    ) {
        val site = callSite()
        history.append(
            LogRecord(
                id = 0L,
                timestamp = 0L,
                level = level,
                tag = tag,
                message = message,
                filterTag = eventId,
                className = site?.className,
                methodName = site?.methodName,
                fileName = site?.fileName,
                line = site?.lineNumber?.takeIf { it > 0 },
                exception = throwable?.stackTraceToString(),
                data = data?.entries?.joinToString("\n") { (key, value) -> "$key=$value" },
            ),
        )
    }

    /** The first frame outside this object: the code that called the logger. */
    private fun callSite(): StackWalker.StackFrame? =
        StackWalker.getInstance().walk { frames ->
            frames.filter { it.className != Logger::class.java.name }.findFirst().orElse(null)
        }
}
