package com.ralrazo.ui.components.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

/**
 * The "…" overflow menu for a note, holding its open and delete actions.
 */
@Composable
private fun NoteMenu(
    openLabel: String,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    unlinks: Boolean,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The menu's visibility is held as a MutableState object rather than only a delegated var, so
    // the same state can be handed to noteMenuItems.
    val openState = remember { mutableStateOf(false) }
    // This delegates to openState, so the button, the dismiss handler and the menu items all read
    // and write one value.
    var open by openState
    Box(contentAlignment = Alignment.TopStart) {
        BarButton(
            icon = Icons.Filled.MoreVert,
            description = "More",
            onClick = { open = true },
        )
        // The menu is placed relative to this Box, so it opens from the button.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = colors.surface,
        ) {
            noteMenuItems(onOpen, openLabel, onDelete, colors, unlinks, bodyFont, openState)
        }
    }
}

/**
 * The thin strip that labels edit mode, noting when the source is edited as markdown.
 */
@Composable
private fun EditModeStrip(markdown: Boolean, modifier: Modifier) {
    val colors = LocalCalendarColors.current
    // The strip paints colors.bg before colors.accentBg, so a translucent accent tints a known
    // base rather than whatever lies behind. The fixed height plus wrapContentHeight centres the
    // single line vertically.
    Text(
        if (markdown) "Edit Mode · Markdown" else "Edit Mode",
        modifier = modifier
            .fillMaxWidth()
            .height(NoteTypography.editStripHeight)
            .background(colors.bg)
            .background(colors.accentBg)
            .wrapContentHeight(Alignment.CenterVertically),
        color = colors.accent,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 0.6.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Shown wherever a note's body can't be edited from this screen.
 */
@Composable
private fun ReadOnlyNotice(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = LocalCalendarColors.current.muted,
        fontSize = 13.sp,
        fontFamily = LocalBodyFontFamily.current,
    )
}
