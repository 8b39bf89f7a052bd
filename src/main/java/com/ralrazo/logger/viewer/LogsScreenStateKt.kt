@file:JvmName("LogsScreenStateKt")

package com.ralrazo.logger.viewer

import dev.diagnostics.LogRecord

/**
 * Builds the tab-separated share text: a header row followed by one row per record. Column
 * order is fixed ([LogColumn.entries]), independent of the set's iteration order.
 */
fun buildShareText(
    records: List<LogRecord>,
    columns: Set<LogColumn>,
    formatTime: (Long) -> String,
): String {
    // Declaration order wins: a set of {MESSAGE, TIME} still yields TIME then MESSAGE.
    val ordered = LogColumn.entries.filter { it in columns }
    val header = ordered.joinToString("\t") { it.heading }
    val lines = records.map { record -> ordered.joinToString("\t") { column -> record.cell(column, formatTime) } }
    // The header is always written, so an empty record list gives just the header row; there is no
    // trailing newline.
    return (listOf(header) + lines).joinToString("\n")
}

private fun LogRecord.cell(column: LogColumn, formatTime: (Long) -> String): String = when (column) {
    LogColumn.TIME -> formatTime(timestamp)
    LogColumn.LEVEL -> level.name
    LogColumn.TAG -> tag
    LogColumn.FILTER_TAG -> filterTag.orEmpty()
    LogColumn.MESSAGE -> message.singleLine()
    LogColumn.CLASS -> className.orEmpty()
    LogColumn.METHOD -> methodName.orEmpty()
    LogColumn.FILE -> fileName.orEmpty()
    // A missing value becomes an empty cell, keeping every row's column count equal to the
    // header's.
    LogColumn.LINE -> line?.toString().orEmpty()
    LogColumn.EXCEPTION -> exception?.singleLine().orEmpty()
    LogColumn.DATA -> data?.singleLine().orEmpty()
    LogColumn.ID -> id.toString()
}

/** A record field can hold newlines (a multi-line message, an indented stack trace); flattening
 *  with an escaped marker keeps one record on one shared line. */
private fun String.singleLine(): String = replace("\n", " \\n ").replace("\t", " ")
