package com.ralrazo.notes

/**
 * Substitutes placeholders in note content with values from a [NoteContext].
 *
 * Not implemented on the desktop: [render] always throws [NotImplementedError].
 */
class TemplateRenderer {
    /**
     * NotImplementedError is an Error, so catching Exception does not stop it.
     */
    fun render(template: String, context: NoteContext): String =
        throw NotImplementedError("TemplateRenderer is not implemented for the desktop")
}
