/*
 * Draws a picker sheet's footer button as a rounded, clipped box. Fill, border and text colour are
 * all chosen from the primary and destructive flags, and enabled controls both the dimming and
 * whether taps are accepted.
 */
package com.ralrazo.applaunch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * A button along the foot of a picker sheet. Plain buttons are outlined on the raised surface;
 * [primary] fills with the accent, [destructive] with the danger colour. A disabled button is
 * dimmed and ignores taps.
 */
@Composable
fun SheetActionButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    destructive: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(12.dp)
    // Destructive is checked first, so a button flagged both primary and destructive fills with
    // the danger colour.
    val fill = when {
        destructive -> colors.danger
        primary -> colors.accent
        else -> colors.surface2
    }
    // Both filled kinds use onAccent ink. The border below is transparent for them, so only the
    // plain button shows an outline.
    val ink = if (destructive || primary) colors.onAccent else colors.text
    // Clipping comes before background and border, so the fill and the press feedback stay inside
    // the rounded corners. The clickable sits outside the padding, so the 13dp vertical padding is
    // part of the tap area.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(fill)
            .border(1.dp, if (destructive || primary) Color.Transparent else colors.border, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is not limited to one line, so long text makes the button taller rather than
        // being cut off.
        Text(
            text,
            color = ink,
            fontSize = 14.sp,
            fontWeight = if (primary || destructive) FontWeight.SemiBold else FontWeight.Medium,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}
