package com.ralrazo.ui.components.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily

/**
 * Heading with a small uppercase eyebrow line above a single-line title.
 */
@Composable
private fun NoteHeading(title: String, eyebrow: String, modifier: Modifier) {
    val colors = LocalCalendarColors.current
    Column(modifier = modifier) {
        // Callers may pass the eyebrow in any case because it is uppercased here. Both lines are
        // capped at one line with an ellipsis.
        Text(
            text = eyebrow.uppercase(),
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 1.2.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = title,
            color = colors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Compact icon button used in the note bar, with an optional accent-tinted
 * background when the control represents an active state.
 */
@Composable
private fun BarButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    tint: Color = LocalCalendarColors.current.text,
    selected: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    // Clip must come before background, or the accent fill is drawn square and ignores the rounded
    // corners. When not selected, the plain Modifier adds no fill or clipping.
    IconButton(
        onClick = onClick,
        modifier = if (selected) Modifier.clip(RoundedCornerShape(10.dp)).background(colors.accentBg) else Modifier,
    ) {
        // While selected, the accent colour always wins, so any tint the caller passes only shows
        // in the unselected state.
        Icon(
            imageVector = icon,
            contentDescription = description,
            tint = if (selected) colors.accent else tint,
            modifier = Modifier.size(18.dp),
        )
    }
}
