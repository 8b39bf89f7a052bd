package com.ralrazo.notes

/**
 * Whether an event description is only a placeholder rather than real text: empty, or nothing
 * but `# <event title>`. This is only about not rendering the marker verbatim.
 */
internal fun String.isPlaceholderDescription(eventTitle: String): Boolean {
    // Only one leading "#" is removed, so "# Standup " matches the title "standup".
    val body = trim().removePrefix("#").trim()
    return body.isEmpty() || body.equals(eventTitle.trim(), ignoreCase = true)
}
