/*
 * Builds the pill as a single Text whose modifier chain supplies the shape, fill, outline, tap
 * handling and inner padding, so no wrapping container is needed.
 */
package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.ui.adaptive.clickable

/**
 * A small rounded action in a banner: [label] in [colour] on [bg], outlined in [colour], kept to
 * [lines] lines.
 */
@Composable
internal fun ActionPill(
    label: String,
    colour: Color,
    bg: Color,
    lines: Int = 1,
    onClick: () -> Unit,
) {
    // Shared by clip and border so the fill and the outline follow the same 8dp corners.
    val shape = RoundedCornerShape(8.dp)
    // Modifier order matters: clip before background keeps the fill inside the corners, and
    // clickable before padding makes the padded area tappable too. Text past lines is clipped, not
    // ellipsised, since overflow keeps its default.
    Text(
        label,
        modifier = Modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, colour, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = colour,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 11.sp,
        letterSpacing = 0.4.sp,
        textAlign = TextAlign.Center,
        maxLines = lines,
        fontFamily = LocalBodyFontFamily.current,
    )
}
