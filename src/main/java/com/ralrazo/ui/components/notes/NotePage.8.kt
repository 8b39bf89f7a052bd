package com.ralrazo.ui.components.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.ui.components.deleteAmber

// Items of the note menu's dropdown: an optional "open" entry, then either an
// unlink entry or a delete entry, separated by a divider when both kinds show.
@Composable
private fun ColumnScope.noteMenuItems(
    onOpen: (() -> Unit)?,
    openLabel: String?,
    onDelete: (() -> Unit)?,
    colors: CalendarColors,
    unlinks: Boolean,
    bodyFont: FontFamily,
    open: MutableState<Boolean>
) {
    // The open entry needs both the callback and its label; with either null it is left out.
    if (onOpen != null && openLabel != null) {
        DropdownMenuItem(
            text = { noteMenuOpenText(openLabel, colors, bodyFont) },
            onClick = { onOpenClicked(onOpen, open) },
            leadingIcon = { noteMenuOpenIcon(colors) },
        )
    }
    // Without onDelete the menu holds at most the open entry.
    if (onDelete != null) {
        // The divider is drawn whenever onOpen is set, regardless of openLabel, and always sits
        // above the delete-side entry.
        if (onOpen != null) HorizontalDivider(color = colors.divider)
        // Both branches hand the same onDelete to their handler; unlinks only decides whether the
        // entry reads as unlinking (onRemoveClicked) or deleting (onDeleteClicked).
        if (unlinks) {
            DropdownMenuItem(
                text = { Text("Remove From Event", color = colors.text, fontFamily = bodyFont) },
                onClick = { onRemoveClicked(onDelete, open) },
                leadingIcon = { Icon(Icons.Default.LinkOff, null, tint = colors.muted) },
            )
        } else {
            // Only this entry uses deleteAmber for text and icon.
            DropdownMenuItem(
                text = {
                    Text(
                        "Delete Note",
                        color = deleteAmber,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFont,
                    )
                },
                onClick = { onDeleteClicked(onDelete, open) },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = null,
                        tint = deleteAmber,
                        modifier = Modifier.size(20.dp),
                    )
                },
            )
        }
    }
}
