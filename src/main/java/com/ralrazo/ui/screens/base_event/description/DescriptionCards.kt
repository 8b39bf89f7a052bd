package com.ralrazo.ui.screens.base_event.description

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.screens.BottomActionBar
import com.ralrazo.ui.sheets.AppBottomSheet

// The event page's description: a preview card on the phone page, a panel filling the left
// column of the wide page, and the sheet that edits it. The text itself is kept by the caller.

/** Lines of the description the phone page's card shows before it cuts off. */
private const val PREVIEW_LINES = 6

/** The description, cut to a few lines, in a card; tapping it opens the editor ([onClick]). */
@Composable
fun DescriptionPreviewCard(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    DescriptionBox(text, PREVIEW_LINES, modifier, onClick)
}

/** The description filling the space it is given (the wide page's left column); tap to edit. */
@Composable
fun DescriptionFillPanel(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    DescriptionBox(text, Int.MAX_VALUE, modifier, onClick)
}

@Composable
private fun DescriptionBox(text: String, maxLines: Int, modifier: Modifier, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(13.dp)
    Column(
        modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(14.dp),
    ) {
        Text(
            "DESCRIPTION",
            modifier = Modifier.padding(bottom = 6.dp),
            color = colors.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
            fontFamily = font,
        )
        Text(
            text.ifBlank { "Add a description" },
            color = if (text.isBlank()) colors.muted else colors.text,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontFamily = font,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Edits the description starting from [initial]. "Save" hands the text to [onSave] and closes;
 * dismissing with changes asks before they are lost.
 */
@Composable
fun DescriptionEditSheet(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    var text by remember(initial) { mutableStateOf(initial) }
    AppBottomSheet(onDismiss = onDismiss, title = "Description", hasUnsavedChanges = text != initial) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).padding(horizontal = 16.dp),
        )
        BottomActionBar(
            confirmText = "Save",
            onDismiss = onDismiss,
            onConfirm = {
                onSave(text)
                onDismiss()
            },
            canConfirm = text != initial,
        )
    }
}
