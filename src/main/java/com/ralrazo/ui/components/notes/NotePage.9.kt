package com.ralrazo.ui.components.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrazo.lightSandColors

// Lays out a note page with sample data for the previews.
@Composable
private fun PreviewPageBody(
    content: String,
    mode: NoteEditorMode,
    readOnly: Boolean,
) {
    // The save callback drops the markdown, so previews never persist anything; remember keeps the
    // same lambda across recompositions.
    val onPreviewSave = remember<(String) -> Unit> { { md -> /* no-op */ } }
    // The content and mode arguments only seed the state, so each preview starts from its own text
    // and editor mode.
    val state = rememberNotePageState(
        initialContent = content,
        onSave = onPreviewSave,
        initialMode = mode,
    )
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(lightSandColors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The fixed labels and empty callbacks let the preview render without navigation or agenda
        // actions.
        NotePageContent(
            state = state,
            title = "Agenda",
            contextLabel = "Team Off-Site · Whole Series",
            onAgendaAction = { /* preview no-op */ },
            readOnly = readOnly,
            openInLabel = "Open In…",
            onOpenIn = { /* preview no-op */ },
            onExtra = {},
        )
    }
}
