package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.applaunch.SheetActionButton
import com.ralrazo.notes.TemplateVariable
import com.ralrazo.ui.components.inputs.InsertChipRow
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.sheets.AppBottomSheet

/**
 * The sheet for writing a new note on an event: what it belongs to ([NoteKind]), its title and
 * body, the template variables that can be dropped into the body, and whether the people the
 * event is shared with see it. Every edit goes out through [onUiStateChange]; Create hands the
 * finished state to [onCreate]. [instanceEnabled] offers the single-instance kind.
 */
@Composable
fun NewNoteSheet(
    uiState: NewNoteUiState,
    vars: List<TemplateVariable>,
    onUiStateChange: (NewNoteUiState) -> Unit,
    onAppendVariable: (String) -> Unit,
    onCreate: (NewNoteUiState) -> Unit,
    onDismiss: () -> Unit,
    instanceEnabled: Boolean,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // Without an instance to write for, only the whole-series and repeating kinds are offered.
    val kinds = NoteKind.entries.filter { it != NoteKind.Instance || instanceEnabled }
    AppBottomSheet(onDismiss = onDismiss, title = "New Note", helpTopic = "screen.new-note") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(uiState.eventTitle, color = colors.muted, fontSize = 13.sp, fontFamily = font)
            SegmentedPill(
                options = kinds.map { it.label },
                selectedIndex = kinds.indexOf(uiState.kind).coerceAtLeast(0),
                onSelectionChange = { onUiStateChange(uiState.copy(kind = kinds[it])) },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = uiState.title,
                onValueChange = { onUiStateChange(uiState.copy(title = it)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("Title") },
            )
            OutlinedTextField(
                value = uiState.body,
                onValueChange = { onUiStateChange(uiState.copy(body = it)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                placeholder = { Text("Write the note; inserted variables are filled in when it is made.") },
            )
            InsertChipRow(variables = vars, onInsert = onAppendVariable, onMoreClick = {})
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Shared with the people on this event",
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    fontSize = 14.sp,
                    fontFamily = font,
                )
                Switch(
                    checked = uiState.shareWithPeople,
                    onCheckedChange = { onUiStateChange(uiState.copy(shareWithPeople = it)) },
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SheetActionButton(text = "Cancel", onClick = onDismiss, true, modifier = Modifier.weight(1f))
                // A note needs a title to be saved under.
                SheetActionButton(
                    text = "Create",
                    onClick = { onCreate(uiState) },
                    enabled = uiState.title.isNotBlank(),
                    modifier = Modifier.weight(1f),
                    primary = true,
                )
            }
        }
    }
}
