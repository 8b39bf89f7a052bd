package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.localCalendarColors
import com.ralrazo.logger.stream.LogStreamStatus
import com.ralrazo.logger.viewer.LogsViewerHost
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.handCursor

// Draws the log-stream toggle row: its title, status line and switch, with a divider below.
@Composable
private fun LogStreamToggleItem(host: LogsViewerHost, inter: FontFamily) {
    val colors = localCalendarColors.current
    val statusState = host.logStreamStatus.collectAsState()
    // Starting counts as on, so the switch shows checked while starting, and a tap then turns
    // streaming off.
    val on = statusState.value is LogStreamStatus.Active || statusState.value is LogStreamStatus.Starting
    // Keyed on `on` so the row's tap always inverts the state shown now; without that key the
    // lambda would keep the first value and send the same request on every tap.
    val toggle = remember(host, on) { { host.setLogStreaming(!on) } }
    Column {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = toggle).padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Stream logs to network", color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                // Empty when there is no device code, so no separator is shown.
                val code = host.logStreamDeviceCode?.let { " · Device $it" } ?: ""
                // For example, Active on port 8080 with code AB reads "Port 8080 · Device AB";
                // Failed never shows the code.
                val statusText = when (val s = statusState.value) {
                    is LogStreamStatus.Off -> "Off$code"
                    is LogStreamStatus.Starting -> "Starting$code"
                    is LogStreamStatus.Active -> "Port ${s.port}$code"
                    is LogStreamStatus.Failed -> "Failed: ${s.reason}"
                }
                Text(statusText, color = if (statusState.value is LogStreamStatus.Failed) colors.danger else colors.muted,
                    fontSize = 12.sp, fontFamily = inter)
            }
            Switch(
                checked = on,
                onCheckedChange = remember(host) { { v -> host.setLogStreaming(v) } },
                modifier = Modifier.handCursor(),
                colors = SwitchDefaults.colors(
                    checkedTrackColor = colors.accent,
                    uncheckedTrackColor = colors.surface2
                )
            )
        }
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = colors.divider)
    }
}
