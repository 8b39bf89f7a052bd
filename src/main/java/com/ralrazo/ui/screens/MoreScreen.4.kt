package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.logger.viewer.LogsViewerHost
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.handCursor

// Row that shows the rule-engine trace switch with its title and subtitle.
@Composable
private fun RuleEngineTraceToggleItem(host: LogsViewerHost, inter: FontFamily) {
    val c = LocalCalendarColors.current
    // Seeded from the host only on first composition; after that this local copy drives the
    // switch, and every change also goes back to the host.
    var on by remember { mutableStateOf(host.ruleEngineTrace) }
    // Kept across recompositions and rebuilt only when the host changes, so the row and the switch
    // always write through the same host.
    val set: (Boolean) -> Unit = remember(host) {
        { wanted: Boolean ->
            on = wanted
            host.ruleEngineTrace = wanted
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { set(!on) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes the width the switch leaves free, so long text wraps instead of pushing the switch
        // off the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Rule Engine Trace",
                color = c.text,
                fontSize = 15.sp,
                fontFamily = inter,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Keeps each rule's checks in the logs",
                color = c.muted,
                fontSize = 12.sp,
                fontFamily = inter,
            )
        }
        Switch(
            checked = on,
            onCheckedChange = set,
            modifier = Modifier.handCursor(),
        )
    }
}
