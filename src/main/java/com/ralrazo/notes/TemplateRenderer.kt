package com.ralrazo.notes

/**
 * Substitutes placeholders in note content with values from a [NoteContext].
 *
 * A placeholder is a variable's path in double braces, as the insert chips write it, e.g.
 * `{{ event.title }}` or `{{date.iso}}`; it is replaced by that variable's display value. A
 * path the context doesn't hold is left as written.
 */
class TemplateRenderer {
    fun render(template: String, context: NoteContext): String =
        PLACEHOLDER.replace(template) { match -> context.getFromPath(match.groupValues[1])?.example ?: match.value }

    private companion object {
        val PLACEHOLDER = Regex("""\{\{\s*([\w.]+)\s*\}\}""")
    }
}
