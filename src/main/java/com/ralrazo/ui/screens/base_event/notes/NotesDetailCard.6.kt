package com.ralrazo.ui.screens.base_event.notes

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.resources.painterResource

// Draws one note row: a tappable row with a title, an optional preview and footnote,
// an optional link icon, and a trailing chevron.
@Composable
private fun NoteRow(
    title: String,
    preview: String,
    footnote: String?,
    onClick: () -> Unit,
    linked: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Remembered so the same interaction source is kept across recompositions.
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets this column take only the width left after the icons are measured, so a
        // long title or preview is cut with an ellipsis instead of pushing the icons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = colors.text,
                fontSize = 14.5.sp,
                fontFamily = bodyFont,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A preview that is empty or only whitespace is skipped, so no blank line or extra top
            // padding shows. A null footnote is skipped, but an empty one is still drawn.
            if (preview.isNotBlank()) {
                Text(
                    preview,
                    color = colors.muted,
                    fontSize = 12.sp,
                    fontFamily = bodyFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            if (footnote != null) {
                // The footnote has no line limit, so it can wrap onto several lines and make the
                // row taller.
                Text(
                    footnote,
                    color = colors.faint,
                    fontSize = 11.sp,
                    fontFamily = bodyFont,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        if (linked) {
            Icon(
                Icons.Default.Link,
                contentDescription = "Linked file",
                tint = colors.muted,
                modifier = Modifier.size(16.dp),
            )
        }
        // The chevron is decorative, so screen readers are given no description for it.
        Icon(
            painterResource(Res.drawable.chevron_right),
            contentDescription = null,
            tint = colors.faint,
            modifier = Modifier.size(15.dp),
        )
    }
}
