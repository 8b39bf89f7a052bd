package com.ralrazo.ui.components.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.mohamedrejeb.richeditor.ui.BasicRichTextEditor

// Draws the note body in view, rich-edit or raw markdown mode.
@Composable
private fun NoteText(state: NotePageState, readOnly: Boolean) {
    val palette = LocalCalendarColors.current
    val editor = state.editor
    val margin = Modifier.padding(horizontal = NoteTypography.sideMargin, vertical = NoteTypography.topMargin)

    when (state.mode) {
        NoteEditorMode.VIEW -> {
            // Each branch remembers its own scroll state, so switching modes drops the old
            // branch's state and the new view starts scrolled to the top.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = NoteTypography.sideMargin)
                    .padding(
                        top = NoteTypography.topMargin - NoteTypography.blockGap,
                        bottom = NoteTypography.topMargin,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Whitespace-only markdown counts as empty. Read-only pages then show nothing, and
                // only editable pages get the hint.
                if (editor.markdown.isBlank()) {
                    if (!readOnly) {
                        Text(
                            "Nothing here yet. Tap Edit to start writing.",
                            style = noteBodyStyle().copy(color = palette.muted),
                        )
                    }
                } else {
                    MarkdownView(markdown = editor.markdown)
                }
                // This trailing space sits inside the scrolling column, so the last block can
                // scroll clear of the bottom edge.
                Spacer(Modifier.height(72.dp))
            }
        }
        NoteEditorMode.EDIT -> {
            // Seed the rich editor whenever the page state changes.
            LaunchedEffect(state) { state.seedRichEditor() }
            // Restyle the rich editor's hyperlinks / inline code / list indent
            // per the active palette; re-runs on theme change.
            LaunchedEffect(palette) {
                // A LaunchedEffect runs after composition, so the first frame can draw with the
                // library's default link and code colours.
                editor.richTextState.config.apply {
                    linkColor = palette.accent
                    linkTextDecoration = TextDecoration.Underline
                    codeSpanColor = palette.accent
                    codeSpanBackgroundColor = palette.accentBg
                    listIndent = 12
                }
            }
            BasicRichTextEditor(
                state = editor.richTextState,
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .then(margin),
                textStyle = noteBodyStyle(),
                cursorBrush = SolidColor(palette.accent),
            )
        }
        NoteEditorMode.MARKDOWN -> {
            // Every keystroke replaces the stored markdown through setRawMarkdown, and the field
            // then shows editor.markdown.
            BasicTextField(
                value = editor.markdown,
                onValueChange = { editor.setRawMarkdown(it) },
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .then(margin),
                textStyle = noteBodyStyle().copy(fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                cursorBrush = SolidColor(palette.accent),
            )
        }
    }
}
