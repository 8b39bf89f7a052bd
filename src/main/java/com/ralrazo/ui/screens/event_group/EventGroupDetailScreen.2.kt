package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.ralrazo.models.EventSeries

// Explains how tapping a day works in the current rota mode, with an edit
// action for the selected shift when one is selected and not erasing.
@Composable
private fun RotaHint(
    selected: EventSeries?,
    erasing: Boolean,
    allowMany: Boolean,
    onEdit: (() -> Unit)?,
) {
    RotaHintLine(
        text = when {
            // Erasing is checked first so its hint wins even when a shift is selected, and the
            // null check comes before allowMany so the later branches can read selected.title.
            erasing -> "Tap a day to take everything off it."
            selected == null -> "Add a shift first, then tap the days it is on."
            allowMany -> "Tap a day to put ${selected.title} on it. Two shifts can share a day."
            else -> "Tap a day to put ${selected.title} on it."
        },
        action = if (!erasing && selected != null && onEdit != null) "Edit ${selected.title}" else null,
        onAction = onEdit,
    )
}

// A muted hint text with an optional clickable action on the right.
@Composable
fun RotaHintLine(
    text: String,
    action: String?,
    onAction: (() -> Unit)?,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the hint all leftover width, so long text wraps and the action stays at the
        // right edge.
        Text(
            text = text,
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = bodyFont,
            modifier = Modifier.weight(1f),
        )
        // Both must be non-null: a label without a callback is never shown, and the check lets
        // clickable take onAction.
        if (action != null && onAction != null) {
            // The outer padding spaces it from the hint outside the clipped ripple, and the inner
            // padding widens the tap area.
            Text(
                text = action,
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .clickable(onClick = onAction)
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            )
        }
    }
}
