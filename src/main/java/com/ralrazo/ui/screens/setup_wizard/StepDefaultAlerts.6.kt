package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors

// Mock notification card: app name, title, then a clock or words line, the detail line
// and, optionally, Snooze/Stop buttons.
@Composable
private fun NotificationCardPreview(
        name: String,
        words: String,
        detail: String,
        clock: String?,
        buttons: Boolean,
        colors: CalendarColors,
        inter: FontFamily
) {
    // Clip comes before background so the fill takes the 20dp rounded corners; the border repeats
    // the same radius so the outline lines up with the clip.
    Column(
        modifier = Modifier
            .fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Outlined.Notifications,
                contentDescription = null,
                modifier = Modifier.size(14.dp), tint = colors.muted
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Calendite",
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = inter
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column only the width the buttons leave, so long name and
            // words lines ellipsize instead of pushing the buttons out of the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    name, color = colors.text, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, fontFamily = inter,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // A non-null clock always wins over words; words show only when not blank, so with
                // neither the detail line follows the title directly.
                if (clock != null) Text(
                    clock, color = colors.text, fontSize = 30.sp,
                    fontWeight = FontWeight.Medium, fontFamily = inter
                )
                else if (words.isNotBlank()) Text(
                    words, color = colors.text, fontSize = 15.sp, fontFamily = inter,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(
                    detail, color = colors.muted, fontSize = 12.sp, fontFamily = inter,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 3.dp)
                )
            }
            // Snooze comes first and Stop, the primary one, sits at the trailing edge.
            if (buttons) {
                PreviewButton("Snooze", Icons.Outlined.Schedule, false, colors, inter)
                Spacer(Modifier.width(10.dp))
                PreviewButton("Stop", Icons.Outlined.Close, true, colors, inter)
            }
        }
    }
}

/**
 * Pill-shaped mock action: primary is filled with accent and has no border, otherwise surfaceAlt
 * fill with a 1dp border.
 */
@Composable
private fun PreviewButton(
    label: String, icon: ImageVector, primary: Boolean,
    colors: CalendarColors, inter: FontFamily
) {
    // Icon and label share one tint so both stay readable on either fill.
    val fg = if (primary) colors.accentInk else colors.text
    Surface(
        shape = RoundedCornerShape(26.dp),
        color = if (primary) colors.accent else colors.surfaceAlt,
        border = if (primary) null else BorderStroke(1.dp, colors.border)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = fg)
            Spacer(Modifier.width(8.dp))
            // With softWrap off and one line, the label never wraps inside the narrow pill.
            Text(
                label, color = fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = inter, maxLines = 1, softWrap = false
            )
        }
    }
}
