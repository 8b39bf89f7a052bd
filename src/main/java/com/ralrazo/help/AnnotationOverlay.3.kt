package com.ralrazo.help

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalMonoFontFamily
import org.jetbrains.compose.resources.painterResource

/**
 * The card for one annotation: its text, one icon row per line, an optional
 * note, and a "Help Page ›" link that calls [onHelpPage].
 */
@Composable
private fun AnnotationLabelCard(
    label: AnnotationLabel,
    colors: CalendarColors,
    onHelpPage: () -> Unit,
) {
    // Fonts come from composition locals, so the card follows whatever families the surrounding
    // theme provides.
    val body = LocalBodyFontFamily.current
    val mono = LocalMonoFontFamily.current
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .border(1.5.dp, colors.accent, RoundedCornerShape(12.dp))
            // Consume taps on the card itself.
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = label.text.inlineMarkdown(colors, mono),
            color = colors.text,
            fontSize = 13.5.sp,
            fontFamily = body,
            lineHeight = 19.sp,
        )
        // An empty lines list adds no rows; the card then shows only the text, any note, and the
        // link.
        for (line in label.lines) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, so a null description keeps screen readers from
                // announcing anything beyond the line's own text.
                Icon(
                    painter = painterResource(line.icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.accent,
                )
                Text(
                    text = line.text,
                    modifier = Modifier.padding(start = 8.dp),
                    color = colors.text,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                )
            }
        }
        // With no note, nothing is emitted, so the column adds no extra 4dp gap.
        label.note?.let {
            Text(
                text = it,
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = body,
                lineHeight = 16.sp,
            )
        }
        // Padding comes after clickable, so the 2dp band counts as part of the tap target. The
        // Button role lets accessibility services announce this plain Text as a button.
        Text(
            text = "Help Page ›",
            modifier = Modifier
                .clickable(onClick = onHelpPage)
                .semantics { role = Role.Button }
                .padding(vertical = 2.dp),
            color = colors.accent,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = body,
        )
    }
}
