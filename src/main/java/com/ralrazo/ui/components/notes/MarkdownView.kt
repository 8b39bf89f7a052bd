/*
 * Renders a Markdown string as a read-only note body using the mikepenz Markdown renderer for
 * Material 3. Colors come from the calendar colors in the current composition, and the text styles
 * are built from the note body and heading styles. A custom checkbox component draws task-list
 * items as themed checkboxes that cannot be toggled. A preview wraps the view in a color provider
 * and shows a sample note.
 */
package com.ralrazo.ui.components.notes

import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.lightSandColors
import com.ralrazo.LocalCalendarColors
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownCheckBox
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.markdownPadding
import com.mikepenz.markdown.model.rememberMarkdownState
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Only shows content and returns nothing to the caller, so edits to the note must happen
 * elsewhere.
 */
@Composable
fun MarkdownView(
    content: String,
    modifier: Modifier = Modifier,
) {
    // Needs a LocalCalendarColors value in the composition; the preview provides one through
    // CompositionLocalProvider.
    val colors = LocalCalendarColors.current
    // Body styles for text, paragraphs, lists and tables use this base directly, and the code,
    // inline-code and quote styles are copies of it. Changing it therefore shifts all of them.
    // Code blocks are fixed at 13.sp, while inline code keeps the base size.
    val baseBody = noteBodyStyle()

    // Setting immediate to true asks the library to parse the content right away rather than
    // deferring the work.
    val markdownState = rememberMarkdownState(
        content = content,
        immediate = true,
    )

    // List and list-item padding are set to zero, so vertical space between blocks comes only from
    // NoteTypography.BlockGap. The checkbox override keeps the library's task-item layout and
    // replaces only the indicator.
    Markdown(
        markdownState = markdownState,
        colors = markdownColor(
            text = colors.text,
            codeBackground = colors.accentBg,
            inlineCodeBackground = colors.accentBg,
            dividerColor = colors.divider,
        ),
        typography = markdownTypography(
            h1 = noteHeadingStyle(1),
            h2 = noteHeadingStyle(2),
            h3 = noteHeadingStyle(3),
            h4 = noteHeadingStyle(4),
            h5 = noteHeadingStyle(5),
            h6 = noteHeadingStyle(6),
            text = baseBody,
            code = baseBody.copy(color = colors.accent, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
            inlineCode = baseBody.copy(color = colors.accent, fontFamily = FontFamily.Monospace),
            quote = baseBody.copy(color = colors.muted),
            paragraph = baseBody,
            ordered = baseBody,
            bullet = baseBody,
            list = baseBody,
            textLink = TextLinkStyles(
                style = SpanStyle(
                    color = colors.accent,
                    fontWeight = FontWeight.Bold,
                    textDecoration = TextDecoration.Underline,
                ),
            ),
            table = baseBody,
        ),
        padding = markdownPadding(
            block = NoteTypography.BlockGap,
            list = 0.dp,
            listItemTop = 0.dp,
            listItemBottom = 0.dp,
        ),
        components = markdownComponents(
            checkbox = { model ->
                MarkdownCheckBox(
                    content = model.content,
                    node = model.node,
                    style = model.typography.text,
                    checkedIndicator = { checked, checkboxModifier ->
                        // Read-only checkbox: no change handler
                        Checkbox(
                            checked = checked,
                            onCheckedChange = null,
                            modifier = checkboxModifier,
                            colors = CheckboxDefaults.colors(
                                checkedColor = colors.accent,
                                uncheckedColor = colors.divider,
                                checkmarkColor = colors.bg,
                            ),
                        )
                    },
                )
            },
        ),
        modifier = modifier,
    )
}

/**
 * Preview renders the view against a fixed background so the sand color scheme can be judged in
 * the IDE.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun MarkdownView_Preview() {
    // Without this provider, MarkdownView would have no LocalCalendarColors value to read.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // The sample covers headings, bold, italic, a task item, strikethrough, a quote, a fenced
        // code block, a divider and an ordered list. This lets one preview check each style and
        // padding mapping.
        MarkdownView(
            content = """
                # Notizen — 8. April 2026

                ## Heute besprochen

                - **Budget** für Q3 freigegeben
                - *Hinweis:* Puffer von 15% einplanen
                - [ ] Angebot nachfassen bei Firma X
                - ~~Alte Deadline~~ → entfällt

                > "Vertrauen ist gut, Kontrolle ist besser."

                ```
                deploy --prod
                ```

                ---

                ## Nächste Schritte

                1. Kickoff mit dem neuen Team (Mo 14 Uhr)
                2. Lastenheft finalisieren
                3. Budget-Freigabe weiterleiten an Controlling
            """.trimIndent(),
        )
    }
}
