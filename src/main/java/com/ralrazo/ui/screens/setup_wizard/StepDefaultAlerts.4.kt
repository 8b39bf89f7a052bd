package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors

// Small composables that draw the visual markers used in the default alerts step: a coloured
// badge showing the alert kind's icon, and a round tick that is filled when selected.

@Composable
private fun KindBadge(look: AlertKindLook, colors: CalendarColors) {
    val bg = when (look) {
        AlertKindLook.Notification -> colors.surface2
        AlertKindLook.Countdown -> colors.surface
        AlertKindLook.Alarm -> colors.accent
    }
    // Countdown and Alarm share the accent outline, and Notification alone uses the neutral
    // border.
    val border = if (look == AlertKindLook.Alarm || look == AlertKindLook.Countdown)
        colors.accent else colors.border
    val tint = when (look) {
        AlertKindLook.Notification -> colors.muted
        AlertKindLook.Countdown -> colors.accent
        // Alarm is the only kind with an accent fill, so its icon takes the background colour to
        // stay visible.
        AlertKindLook.Alarm -> colors.bg
    }
    val icon = when (look) {
        AlertKindLook.Notification -> Icons.Outlined.Notifications
        AlertKindLook.Countdown -> Icons.Outlined.Timer
        AlertKindLook.Alarm -> Icons.Outlined.Alarm
    }
    // Only Alarm gets a rounded square. The same shape goes to both clip and border, so the 1.5dp
    // outline follows the fill's edge.
    val shape = if (look == AlertKindLook.Alarm) RoundedCornerShape(12.dp) else CircleShape
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .background(bg)
            .border(1.5.dp, border, shape),
        contentAlignment = Alignment.Center
    ) {
        // A null description marks the icon as decorative for accessibility services.
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = tint)
    }
}

@Composable
private fun Tick(selected: Boolean, colors: CalendarColors) {
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .then(
                if (selected) Modifier.background(colors.accent)
                else Modifier.border(2.dp, colors.border, CircleShape)
            ),
        contentAlignment = Alignment.Center
    ) {
        // When selected, the circle is filled and shows a check. When unselected, only a 2dp ring
        // is drawn, with no icon.
        if (selected) {
            // The surface tint keeps the check readable against the accent fill.
            Icon(Icons.Outlined.Check, null, modifier = Modifier.size(14.dp), tint = colors.surface)
        }
    }
}
