package com.ralrazo.ui.components.notes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import com.mohamedrejeb.richeditor.model.HeadingStyle
import com.mohamedrejeb.richeditor.model.RichTextState

/**
 * The editor state for one Markdown body. It bridges the live WYSIWYG
 * surface, a [RichTextState] from `compose-rich-editor`, and the raw
 * Markdown text used in RAW mode.
 *
 * Markdown is the at-rest format. On the EDIT → RAW transition the styled
 * content is read back to Markdown; on RAW → EDIT it is re-parsed. Content
 * the rich engine cannot faithfully structure (code fences, tables, rules,
 * quotes, tasks) is masked out of the WYSIWYG surface and expanded back
 * verbatim on the way out, so those blocks survive a rich-text session.
 */
class MarkdownEditorBlockState(
    initialMarkdown: String,
    initialMode: NoteEditorMode,
    internal val richTextState: RichTextState,
) {
    var mode by mutableStateOf(initialMode)
        private set

    /** The persisted Markdown. Updated on every mode switch and on demand. */
    var markdown by mutableStateOf(initialMarkdown)
        private set

    /** Masks for protected blocks, valid for the currently seeded document. */
    private var mask: MarkdownBlockMask? = null

    /** Baseline for the dirty check. */
    private val original = initialMarkdown

    /** Whether the rich engine has been seeded. */
    private var seeded = false

    /** Dirty = the editable surface diverges from the loaded content. */
    val isDirty: Boolean
        get() = currentMarkdown() != original

    /** Seed the rich engine from the loaded Markdown on first use, when in EDIT. */
    internal fun ensureSeeded() {
        if (seeded) return
        // Set even in RAW, because switchTo seeds on entering EDIT. Seeding again here would
        // overwrite engine edits with the older markdown.
        seeded = true
        if (mode == NoteEditorMode.EDIT) seedRichEditor()
    }

    /** The engine's own Markdown, with placeholders still in place. */
    fun debugEditorMarkdown(): String = richTextState.toMarkdown()

    /**
     * The authoritative Markdown for the surface the user is actually on:
     * the live rich engine in EDIT mode, [markdown] in RAW mode.
     */
    fun currentMarkdown(): String =
        if (mode == NoteEditorMode.EDIT) {
            // Read the styled text so callers observe engine edits.
            richTextState.annotatedString
            readRichEditor()
        } else {
            markdown
        }

    /** Switch surfaces, carrying the content across. */
    internal fun switchTo(next: NoteEditorMode) {
        if (next == mode) return
        // Read before the mode changes, while the mask still matches the engine's text. Without
        // this step, edits made in EDIT would not reach the raw body.
        if (mode == NoteEditorMode.EDIT) markdown = readRichEditor()
        mode = next
        if (next == NoteEditorMode.EDIT) {
            seeded = true
            // Reseeding rebuilds the mask from markdown, so placeholder indices always match the
            // text now in the engine.
            seedRichEditor()
        }
    }

    /**
     * Apply committed raw-body text so it is not lost when the user later
     * switches to EDIT.
     */
    internal fun setRawMarkdown(value: String) {
        // Only the raw body changes. The engine sees this value on the next switch into EDIT.
        markdown = value
    }

    /**
     * Append composite-action text to the current surface: into the live rich
     * engine in EDIT, or onto the raw body in RAW.
     */
    fun insertText(text: String) {
        if (mode == NoteEditorMode.EDIT) richTextState.addTextAfterSelection(text) else markdown += text
    }

    // region Engine bridge

    private fun seedRichEditor() {
        val (masked, blockMask) = MarkdownBlockMask.apply(markdown)
        mask = blockMask
        richTextState.setMarkdown(masked)
    }

    private fun readRichEditor(): String {
        // Copied to a local so the mutable property can be smart-cast. It is null only before the
        // first seeding, and then the engine's text is returned as is.
        val mask = mask
        val raw = richTextState.toMarkdown()
        return if (mask != null) mask.unmask(raw) else raw
    }

    // endregion

    // region Toolbar actions for the WYSIWYG surface

    /**
     * Which toolbar affordances should render as active, derived from the
     * persistent toggle flags of the engine — exact span style at a caret, a
     * caret inside a code span, a non-normal heading, and bullet/numbered
     * list containment. Checklist/quote/table/divider have no caret-tracked
     * flag, so they fire as one-shot actions and never latch.
     */
    internal fun activeActionIds(): Set<String> {
        val spans = richTextState.currentSpanStyle
        return buildSet {
            // Any non-null weight or style counts here, not only bold or italic.
            if (spans.fontWeight != null) add("bold")
            if (spans.fontStyle != null) add("italic")
            if (spans.textDecoration?.contains(TextDecoration.LineThrough) == true) add("strike")
            if (richTextState.isCodeSpan) add("code")
            if (richTextState.currentHeadingStyle != HeadingStyle.Normal) add("heading")
            if (richTextState.isUnorderedList) add("bullet")
            if (richTextState.isOrderedList) add("numbered")
        }
    }

    /** Run the named toolbar action against the engine. */
    internal fun onToolbarAction(id: String) {
        when (id) {
            "bold" -> richTextState.toBold()
            "italic" -> richTextState.toItalic()
            "strike" -> richTextState.toggleSpanStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
            "code" -> richTextState.toggleCodeSpan()
            "heading" -> richTextState.setHeadingStyle(richTextState.currentHeadingStyle.nextHeading())
            "bullet" -> richTextState.toggleUnorderedList()
            "numbered" -> richTextState.toggleOrderedList()
            "task" -> insertBlock("\n- [ ] ")
            "quote" -> insertBlock("\n> ")
            "table" -> insertBlock("\n| Column | Column |\n| --- | --- |\n|  |  |\n")
            "divider" -> insertBlock("\n---\n")
            else -> { /* Unknown action ids are ignored. */ }
        }
    }

    /**
     * Cycles Normal → H1 → H2 → Normal. Any other level goes to Normal.
     */
    private fun HeadingStyle.nextHeading(): HeadingStyle =
        when (this) {
            HeadingStyle.Normal -> HeadingStyle.H1
            HeadingStyle.H1 -> HeadingStyle.H2
            else -> HeadingStyle.Normal
        }

    /** Insert [text] as its own block line in the WYSIWYG surface. */
    private fun insertBlock(text: String) {
        // The leading \n starts the block on its own line. The mask is built only at seeding, so
        // this text goes through the engine's Markdown round-trip until the next switch into EDIT.
        richTextState.addTextAfterSelection(text)
    }

    // endregion
}
