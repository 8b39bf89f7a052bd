/*
 * A Compose notes editor that draws a rounded, bordered column with a mode pill on top, a
 * scrolling body, and a formatting toolbar that appears only in EDIT mode. The body shows one of
 * three views chosen by the state's mode: rendered markdown, a rich-text editor over the state's
 * rich text state, or a raw monospace text field over the markdown string. All content and mode
 * live in MarkdownEditorBlockState. This composable reads the state and sends pill clicks, raw
 * edits and toolbar actions back to it. rememberMarkdownEditorBlockState builds that state and
 * keeps it until its seed key changes.
 */
package com.ralrazo.ui.components.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.mohamedrejeb.richeditor.model.rememberRichTextState
import com.mohamedrejeb.richeditor.ui.BasicRichTextEditor

/**
 * The full notes editor:
 *   box = a mode pill + body area (scrolls internally) + a toolbar (EDIT mode only)
 *   Modes: VIEW (rendered markdown), EDIT (rich text), MARKDOWN (raw editable)
 *   Sizing: [EditorSizing.Grow] grows with content up to a cap, [EditorSizing.Fill] fills the available space.
 *
 * Holds no persistence; read [MarkdownEditorBlockState.markdown].
 */

private val ContentMinHeight = 240.dp

@Composable
fun MarkdownEditorBlock(
    state: MarkdownEditorBlockState,
    modifier: Modifier = Modifier,
    sizing: EditorSizing = EditorSizing.Grow(),
) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val header = LocalHeaderFontFamily.current
    // True for both EDIT and MARKDOWN, so either editing mode gets the accent border; only VIEW
    // counts as not editing.
    val editing = state.mode != NoteEditorMode.VIEW

    // ── seed the state, then sync rich-text styling to the current theme ───
    LaunchedEffect(state) { state.ensureSeeded() }
    // Keyed on the colour set, so a theme change restarts the effect and rewrites the rich-text
    // config in place, keeping links and code spans in step with the current accent colours.
    LaunchedEffect(c) {
        val cfg = state.richTextState.config
        cfg.linkColor = c.accent
        cfg.linkTextDecoration = TextDecoration.Underline
        cfg.codeSpanColor = c.accent
        cfg.codeSpanBackgroundColor = c.accentBg
        cfg.listIndent = 12
    }

    // ── outer box ──────────────────────────────────────────────────────────
    val base = when (sizing) {
        // Fill takes all width and height from the parent. Grow only caps the height at maxHeight,
        // so a short note gives a shorter box.
        EditorSizing.Fill -> modifier.fillMaxWidth().fillMaxHeight()
        is EditorSizing.Grow -> modifier.fillMaxWidth().heightIn(max = sizing.maxHeight)
    }
    // Clip comes before background so the surface colour is cut to the 16dp rounded corners; the
    // border uses the same shape so its outline matches the clip.
    val boxModifier = base
        .clip(RoundedCornerShape(16.dp))
        .background(c.surface)
        .border(1.5.dp, if (editing) c.accent else c.border, RoundedCornerShape(16.dp))

    Column(
        modifier = boxModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── mode pill (above the body) ─────────────────────────────────────
        EditorModePill(
            mode = state.mode,
            colors = c,
            inter = body,
            onModeChange = state::switchTo,
            modifier = Modifier.padding(start = 10.dp, top = 16.dp, end = 10.dp, bottom = 14.dp),
        )

        // ── body area (scrolls internally) ─────────────────────────────────
        val bodyModifier = when (sizing) {
            // In Fill mode the body takes all height left after the pill and toolbar, even when
            // the content is short.
            EditorSizing.Fill -> Modifier.fillMaxWidth().weight(1f)
            // Height follows content; the unfilled weight keeps it within the space the toolbar leaves.
            is EditorSizing.Grow -> Modifier.fillMaxWidth().weight(1f, fill = false)
        }
        Box(modifier = bodyModifier) {
            // Scrolling sits inside the weighted Box, so content taller than the space given to
            // the body scrolls there while the pill and toolbar stay fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 14.dp),
            ) {
                when (state.mode) {
                    NoteEditorMode.VIEW -> MarkdownView(
                        content = state.markdown,
                        modifier = Modifier.fillMaxWidth().heightIn(min = ContentMinHeight),
                    )
                    // Edits go straight into richTextState, with no value callback; the markdown
                    // string is not touched here.
                    NoteEditorMode.EDIT -> BasicRichTextEditor(
                        state = state.richTextState,
                        modifier = Modifier.fillMaxWidth().heightIn(min = ContentMinHeight),
                        textStyle = noteBodyStyle(),
                        cursorBrush = SolidColor(c.accent),
                    )
                    // A controlled String field: it only shows what state.markdown returns after
                    // setRawMarkdown, so typed text appears only if that call updates markdown.
                    NoteEditorMode.MARKDOWN -> BasicTextField(
                        value = state.markdown,
                        onValueChange = state::setRawMarkdown,
                        modifier = Modifier.fillMaxWidth().heightIn(min = ContentMinHeight),
                        textStyle = TextStyle(
                            color = c.text,
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                }
            }
        }

        // ── toolbar below the body (EDIT mode only) ────────────────────────
        if (state.mode == NoteEditorMode.EDIT) {
            // Drawn after the body in the same Column, and activeActionIds is read again on each
            // recomposition, so highlighted buttons follow the current selection.
            EditorToolbar(
                activeIds = state.activeActionIds(),
                colors = c,
                inter = body,
                headerFont = header,
                onAction = state::onToolbarAction,
            )
        }
    }
}

/**
 * Remembers an editor state for [seedKey] so it survives
 * recomposition and is re-created when [seedKey] changes.
 */
@Composable
fun rememberMarkdownEditorBlockState(
    initialMarkdown: String,
    initialMode: NoteEditorMode = NoteEditorMode.VIEW,
    seedKey: Any = initialMarkdown,
): MarkdownEditorBlockState {
    // Remembered outside the seedKey block, so a block state re-created for a new seedKey gets the
    // same rich text state instance as the previous one.
    val rich = rememberRichTextState()
    // By default the key is the markdown text itself, so any change to initialMarkdown builds a
    // new state. Passing a stable key, such as a note id, keeps the state while the text changes.
    // A change to initialMode alone does not rebuild the state.
    return remember(seedKey) {
        MarkdownEditorBlockState(
            initialMarkdown = initialMarkdown,
            initialMode = initialMode,
            richTextState = rich,
        )
    }
}
