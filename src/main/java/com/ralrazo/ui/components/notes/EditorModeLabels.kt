/*
 * Builds an ordered list of visible mode labels and maps between modes and their positions in it.
 */
package com.ralrazo.ui.components.notes

/**
 * Editör modlarının etiketleri. Lokalize uygulamalar için
 * non-null değer geçin. `null` göndermek o modu gizler.
 */
data class EditorModeLabels(
    val view: String? = "View",
    val edit: String? = "Edit",
    val markdown: String? = "Markdown",
) {
    /**
     * Order stays VIEW, EDIT, MARKDOWN; a null view puts EDIT at index 0.
     */
    internal val entries: List<Pair<NoteEditorMode, String>> = buildList {
        view?.let { add(NoteEditorMode.VIEW to it) }
        edit?.let { add(NoteEditorMode.EDIT to it) }
        markdown?.let { add(NoteEditorMode.MARKDOWN to it) }
    }

    /**
     * A hidden mode yields -1, which is coerced to 0.
     */
    internal fun indexOf(mode: NoteEditorMode): Int =
        entries.indexOfFirst { it.first == mode }.coerceAtLeast(0)

    /**
     * A bad index falls back to EDIT, even when edit is hidden.
     */
    internal fun modeAt(index: Int): NoteEditorMode =
        entries.getOrNull(index)?.first ?: NoteEditorMode.EDIT
}
