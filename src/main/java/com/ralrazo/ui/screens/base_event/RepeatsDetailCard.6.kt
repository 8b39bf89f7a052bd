package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

// Action tile inside a row: an icon and a title above a subtitle.
@Composable
private fun RowScope.ActionTile(
    title: String,
    icon: Painter,
    filled: Boolean,
    colour: Color,
    onClick: () -> Unit,
    subtitle: String = "From this instance",
    modifier: Modifier = Modifier,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // A filled tile paints its background in colour, so its text and icon take the page background
    // colour to stay readable. An outlined tile draws them in colour itself.
    val fg = if (filled) c.bg else colour
    val shape = RoundedCornerShape(10.dp)
    // Order matters. Clip comes first so the fill and ripple keep the rounded corners. Clickable
    // comes before padding so the padded area also takes taps. Weight(1f) gives each tile in the
    // row an equal share.
    val base = modifier
        .weight(1f)
        .clip(shape)
        .then(
            if (filled) Modifier.background(colour)
            else Modifier.border(1.dp, colour, shape)
        )
        .clickable(onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 8.dp)
    Column(
        modifier = base,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon has no content description because the title beside it already names the
            // action.
            Icon(icon, null, modifier = Modifier.size(15.dp), tint = fg)
            Text(
                title,
                color = fg,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
            )
        }
        // On a filled tile the subtitle uses the background colour at 0.82 alpha, a little weaker
        // than the title.
        Text(
            subtitle,
            color = if (filled) c.bg.copy(alpha = 0.82f) else c.muted,
            fontSize = 11.sp,
            fontFamily = bodyFont,
            lineHeight = 14.sp,
        )
    }
}
