package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloseFullscreen
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable

// Expand/collapse chip that shows an icon and a label for toggling the event list.
@Composable
private fun ExpandChip(expanded: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // The 99.dp radius is more than half the 32.dp height, so the ends render as full semicircles.
    val shape = RoundedCornerShape(99.dp)
    // Modifier order matters: the start padding stays outside the border and click area, while the
    // horizontal padding after clickable is inside it, so the label's margins are tappable.
    Row(
        modifier = Modifier
            .padding(start = 8.dp)
            .height(32.dp)
            .helpTopic("date.show-events")
            .clip(shape)
            .border(1.dp, colors.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the Text beside it already gives the label.
        Icon(
            if (expanded) Icons.Outlined.CloseFullscreen else Icons.Outlined.OpenInFull,
            null,
            Modifier.size(15.dp),
            tint = colors.accent,
        )
        Text(
            if (expanded) "Show Less" else "Show Events",
            color = colors.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}
