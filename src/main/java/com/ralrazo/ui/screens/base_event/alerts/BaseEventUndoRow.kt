package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

/**
 * One entry of the alert-setting edit history: the event whose alert settings an edit changed,
 * and whether the change was made today (an entry from today has changed no event yet).
 */
data class BaseEventEditHistoryItem(
    val eventTitle: String,
    val isToday: Boolean,
)

/** One row of the expanded edit history: the event's name, and "today" for today's entries. */
@Composable
internal fun BaseEventUndoRow(item: BaseEventEditHistoryItem) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
        Text(item.eventTitle, Modifier.weight(1f), color = colors.text, fontSize = 13.sp, fontFamily = font)
        if (item.isToday) {
            Text("today", color = colors.danger, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = font)
        }
    }
}
