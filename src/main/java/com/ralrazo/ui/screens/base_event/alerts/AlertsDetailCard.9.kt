package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right
import com.ralrazo.CalendarColors
import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.models.AlertDisplayStyle
import com.ralrazo.models.EventAlert
import org.jetbrains.compose.resources.painterResource

// Trailing chevron shown at the end of an alert line.
@Composable
private fun AlertLineChevron(colors: CalendarColors) {
    // With no content description, accessibility services treat the chevron as decorative.
    Icon(
        painterResource(Res.drawable.chevron_right),
        null,
        Modifier.size(15.dp),
        tint = colors.faint,
    )
}

// Title of an alert row, followed by its action chip while the alert is on.
// A blank title falls back to "Countdown" for countdown alerts, otherwise to the type label.
@Composable
private fun FlowRowScope.AlertRowTitle(
    name: String?,
    alert: EventAlert,
    off: Boolean,
    colors: CalendarColors,
    bodyFont: FontFamily,
    typeLabel: String,
) {
    // A blank but non-null name skips alert.title and goes straight to the fallback; alert.title
    // is used only when name is null.
    val title = (name ?: alert.title).ifBlank {
        if (alert.displayStyle == AlertDisplayStyle.COUNTDOWN) "Countdown" else typeLabel
    }
    Text(
        text = title,
        color = if (off) colors.muted else colors.text,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont,
        textDecoration = if (off) TextDecoration.LineThrough else null,
    )
    // Off alerts show no chip, and an alert without an action never shows one.
    if (!off) {
        alert.action?.let { ActionChip(it) }
    }
}

// Label of a device in the alert band's device summary.
private fun deviceLabel(pair: Pair<AlertDevice, *>): CharSequence {
    // Only the device decides the label; the pair's second value is ignored.
    val (device, _) = pair
    return if (device.isPhone) "Phone" else device.name
}
