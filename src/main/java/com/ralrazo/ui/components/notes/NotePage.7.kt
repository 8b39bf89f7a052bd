package com.ralrazo.ui.components.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
private fun EditButton(
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The icon and label use colors.bg on a colors.accent fill, so they take the page background
    // colour against the accent.
    val colors = LocalCalendarColors.current
    // Modifier order matters: clip comes before background so the fill takes the rounded shape,
    // and before clickable so the press indication stays inside the corners. Padding comes last,
    // so the whole padded pill is the touch target.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(colors.accent)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The "Edit" text beside the icon already names the action for accessibility services, so
        // the icon is decorative and has no description.
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.bg,
        )
        Text(
            text = "Edit",
            color = colors.bg,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

@Composable
private fun PreviewPage(
    content: String,
    mode: NoteEditorMode,
    readOnly: Boolean = false,
) {
    // Previews have no app theme around them, so the light sand palette is provided here.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        previewPageContent(
            content = content,
            mode = mode,
            readOnly = readOnly,
        )
    }
}

@Preview
@Composable
private fun NotePage_Reading_Preview() {
    // The editing and markdown previews reuse this exact text, so the three renderings differ only
    // by mode.
    PreviewPage(
        content =
            "# Agenda\n\n" +
                "Talk through the release checklist before we commit to the cut-off.\n\n" +
                "## Before the day\n\n" +
                "- Book the room\n- Send the deck round",
        mode = NoteEditorMode.VIEW,
    )
}

@Preview
@Composable
private fun NotePage_Editing_Preview() {
    PreviewPage(
        content =
            "# Agenda\n\n" +
                "Talk through the release checklist before we commit to the cut-off.\n\n" +
                "## Before the day\n\n" +
                "- Book the room\n- Send the deck round",
        mode = NoteEditorMode.EDIT,
    )
}

@Preview
@Composable
private fun NotePage_Markdown_Preview() {
    PreviewPage(
        content =
            "# Agenda\n\n" +
                "Talk through the release checklist before we commit to the cut-off.\n\n" +
                "## Before the day\n\n" +
                "- Book the room\n- Send the deck round",
        mode = NoteEditorMode.MARKDOWN,
    )
}

@Preview
@Composable
private fun NotePage_ReadOnly_Preview() {
    // This preview pairs VIEW mode with readOnly set, on one short line with inline bold.
    PreviewPage(
        content = "Pasta, then **lemon tart**.",
        mode = NoteEditorMode.VIEW,
        readOnly = true,
    )
}
