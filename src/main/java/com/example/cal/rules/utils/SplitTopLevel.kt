package com.example.cal.rules.utils

/**
 * The top-level clauses of [rule]: split on the commas (and the `;` before hand-picked dates)
 * that are not inside `(…)` or `{…}`, each trimmed, empty ones dropped.
 */
fun splitTopLevel(rule: String): List<String> = splitOutside(rule, setOf(',', ';'))

/** As [splitTopLevel]. */
@JvmName("splitTopLevelOf")
fun String.splitTopLevel(): List<String> = splitTopLevel(this)

/** Splits [text] on [separators] standing outside every bracket; pieces trimmed, empty ones dropped. */
internal fun splitOutside(text: String, separators: Set<Char>): List<String> {
    val parts = mutableListOf<String>()
    var depth = 0
    val current = StringBuilder()
    for (c in text) {
        when {
            c == '(' || c == '{' -> depth++
            c == ')' || c == '}' -> if (depth > 0) depth--
        }
        if (depth == 0 && c in separators) {
            parts += current.toString()
            current.clear()
        } else {
            current.append(c)
        }
    }
    parts += current.toString()
    return parts.map { it.trim() }.filter { it.isNotEmpty() }
}

/** Splits [text] on [separator] where it stands outside every bracket; pieces trimmed. */
internal fun splitOutside(text: String, separator: String): List<String> {
    val parts = mutableListOf<String>()
    var depth = 0
    var start = 0
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (c == '(' || c == '{') depth++
        if ((c == ')' || c == '}') && depth > 0) depth--
        if (depth == 0 && text.startsWith(separator, i)) {
            parts += text.substring(start, i).trim()
            i += separator.length
            start = i
            continue
        }
        i++
    }
    parts += text.substring(start).trim()
    return parts
}
