package com.ralrazo.ui.components.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors

// Top bar of the note page: the back button, the heading, and the open, menu,
// markdown and done controls, followed by a divider.
@Composable
private fun NotePageBar(
    state: NotePageState,
    title: String,
    eyebrow: String?,
    onBack: (() -> Unit)?,
    openLabel: String?,
    onOpen: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    unlinks: Boolean,
) {
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            BarButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
        } else {
            // Without a back button, this keeps the heading inset from the edge.
            Spacer(Modifier.size(16.dp))
        }
        NoteHeading(
            title = title,
            eyebrow = eyebrow,
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
        )
        if (state.mode == NoteEditorMode.VIEW) {
            // The inline open button needs both a label and a callback; a callback alone still
            // reaches the menu.
            if (onOpen != null && openLabel != null) {
                BarButton(Icons.AutoMirrored.Filled.OpenInNew, openLabel, onOpen, tint = colors.accent)
            }
            // The menu shows only when there is at least one action for it to hold.
            if (onOpen != null || onDelete != null) {
                NoteMenu(openLabel, onOpen, onDelete, unlinks)
            }
        } else {
            val inMarkdown = state.mode == NoteEditorMode.MARKDOWN
            // The lambda is remembered per state and mode, so a flip between EDIT and MARKDOWN
            // rebuilds it with the new target; each press toggles to the other mode.
            BarButton(
                icon = Icons.Filled.Code,
                description = if (inMarkdown) "Show Formatting" else "Show Markdown",
                onClick = remember(state, inMarkdown) {
                    { state.switchTo(if (inMarkdown) NoteEditorMode.EDIT else NoteEditorMode.MARKDOWN) }
                },
                selected = inMarkdown,
            )
            // Done always returns to VIEW, from either editing mode.
            BarButton(
                icon = Icons.Filled.Check,
                description = "Done",
                onClick = remember(state) { { state.switchTo(NoteEditorMode.VIEW) } },
                selected = true,
            )
        }
    }
    // The divider sits outside the Row, so it is never laid out inline with the buttons.
    HorizontalDivider(color = colors.divider)
}
