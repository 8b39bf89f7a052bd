package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.PhoneAndroid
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
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.models.AlertMode
import com.ralrazo.models.EventAlert
import com.ralrazo.ui.screens.AlertDeviceChips

// Summarises which alert devices are ringing: a chip row when their modes differ,
// otherwise a compact device icon followed by a joined label of the ringing devices.
@Composable
private fun AlertBandDeviceSummary(alert: EventAlert, devices: List<AlertDevice>) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // With no devices, a single phone entry stands in, so the alert's phone mode still gets a
    // summary instead of nothing.
    val listed = if (devices.isEmpty()) listOf(AlertDevice("phone", "Phone", "", true)) else devices
    val ringing = listed.mapNotNull { d ->
        val mode = alert.modeOn(d.key)
        if (mode != AlertMode.OFF) d to mode else null
    }
    // Nothing is drawn when every listed device is OFF.
    if (ringing.isEmpty()) return
    val modes = ringing.map { it.second }
    // Chips only appear with two or more ringing devices, so the original list passed below is
    // never empty here.
    if (modes.distinct().size > 1) {
        AlertDeviceChips(alert = alert, devices = devices)
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One icon stands for all ringing devices and follows the first one's type, so phone
            // plus laptop shows the phone icon.
            val icon = if (ringing.first().first.isPhone) Icons.Outlined.PhoneAndroid else Icons.Outlined.Laptop
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = colors.accent)
            val deviceLabel = remember { { pair: Pair<AlertDevice, AlertMode> -> pair.first.name } }
            // Two ringing devices named Phone and Laptop give "Phone, Laptop", cut with an
            // ellipsis past one line.
            val summary = ringing.joinToString(", ", transform = deviceLabel)
            Text(
                text = summary,
                color = colors.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
