/*
 * Draws one alert's devices as a row of small bordered chips. Each device in the list is looked up
 * by its key through the alert's modeOn; OFF devices are skipped, and the rest get a chip whose
 * word and colour come from that mode.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.models.AlertMode
import com.ralrazo.models.EventAlert

/**
 * One chip per device the [alert] rings on, "Phone · Alarm", "Laptop · Notification"; devices it
 * stays silent on are left out. With no [devices] known, the phone stands alone.
 */
@Composable
fun AlertDeviceChips(alert: EventAlert, devices: List<AlertDevice>, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    val listed = devices.ifEmpty { listOf(AlertDevice("phone", "Phone", "", true)) }
    val shape = RoundedCornerShape(8.dp)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        for (device in listed) {
            val mode = alert.modeOn(device.key)
            // Skipping here rather than filtering first means an alert silent on every device
            // leaves an empty Row.
            if (mode == AlertMode.OFF) continue
            // Any mode other than ALARM, once OFF is skipped, is worded "Notification" and later
            // drawn in the muted colour.
            val word = if (mode == AlertMode.ALARM) "Alarm" else "Notification"
            Text(
                "${device.name} · $word",
                modifier = Modifier
                    .background(colors.surface2, shape)
                    .border(1.dp, colors.border, shape)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = if (mode == AlertMode.ALARM) colors.text else colors.muted,
                fontSize = 11.sp,
                fontFamily = font,
            )
        }
    }
}
