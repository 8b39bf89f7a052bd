package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.localBodyFontFamily
import com.ralrazo.ui.adaptive.clickable

// A divider above a row with the pending-change summary and an "Undo All" action.
@Composable
private fun PendingChangeRow(colors: CalendarColors, summary: String, onUndoAll: () -> Unit) {
    val bodyFont = localBodyFontFamily.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the summary fill the leftover width, keeping "Undo All" at the
            // trailing edge.
            Text(
                summary,
                modifier = Modifier.weight(1f),
                color = colors.muted,
                fontSize = 13.sp,
                fontFamily = bodyFont,
            )
            // Clip comes before clickable so the press ripple keeps the rounded corners, and
            // padding comes after so the tappable area includes the padding.
            Text(
                "Undo All",
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(role = Role.Button, onClick = onUndoAll)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                color = colors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
            )
        }
    }
}

/**
 * Only two or more schedules count as variants, so zero or one yields an empty set; three
 * schedules give the single entry "the event has variants".
 */
private fun variantConditions(schedules: List<ScheduleInfo>): Set<String> =
    if (schedules.size > 1) setOf("the event has variants") else emptySet()
