package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_down

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.dsl.RuleSegment
import com.ralrazo.help.helpTopic
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

// A rule segment together with whether it has ended and its human-readable
// words — everything one row needs.
private data class ListedSegment(
    val segment: RuleSegment,
    val ended: Boolean,
    val words: String,
)

/**
 * Disclosure bar for the ended segments: shows how many there are and
 * toggles whether they are listed.
 */
@Composable
private fun EndedBar(
    count: Int,
    open: Boolean,
    onToggle: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    HorizontalDivider(color = c.divider)
    /**
     * Modifier order matters: background and clickable come before padding, so the tint and the
     * touch target cover the padded area too.
     */
    Row(
        modifier = Modifier
            .helpTopic("page.ended")
            .fillMaxWidth()
            .background(c.surface2.copy(alpha = 0.45f))
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "ENDED",
            color = c.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 1.sp,
        )
        Text(
            text = count.toString(),
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(c.surface2)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = c.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
        )
        // The weighted spacer takes all leftover width, pushing the chevron to the row's right
        // edge.
        Box(modifier = Modifier.weight(1f))
        // The same chevron serves both states: turned 180° it points up while the list is open,
        // and its accent tint marks the open state.
        Icon(
            painter = painterResource(Res.drawable.chevron_down),
            contentDescription = if (open) "Hide ended rules" else "Show ended rules",
            modifier = Modifier
                .size(16.dp)
                .rotate(if (open) 180f else 0f),
            tint = if (open) c.accent else c.faint,
        )
    }
}

// region — Preview

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun RepeatsDetailCard_Preview() {
    val words = mapOf(
        "Wed" to "Every Wednesday",
        "Fri" to "Every Friday",
        "Sat" to "Every Saturday",
        "!BankHolidays" to "Excluding bank holidays",
    )
    // The card reads its colours from LocalCalendarColors, so the preview supplies the light sand
    // palette explicitly.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // The samples give an end in the field, in the rule text, in both, or nowhere, with one
        // rule carrying an "RRULE:" prefix.
        RepeatsDetailCard(
            segments = listOf(
                RuleSegment(0, "FREQ=WEEKLY;BYDAY=WE", until = "20240125T120000Z"),
                RuleSegment(1, "FREQ=WEEKLY;BYDAY=FR;UNTIL=20240926T130000", until = "20240926T130000"),
                RuleSegment(2, "FREQ=WEEKLY;BYDAY=SA"),
                RuleSegment(3, "RRULE:FREQ=WEEKLY;BYDAY=FR;UNTIL=20240131T235959Z"),
            ),
            now = PlainDateTime(2024, 4, 15, 12, 0, 0),
            describe = { segment ->
                when (segment.index) {
                    // getValue throws on a missing key, so every label used here must be present
                    // in the map; any index past 2 falls back to the bank-holiday wording.
                    0 -> words.getValue("Wed")
                    1 -> words.getValue("Fri")
                    2 -> words.getValue("Sat")
                    else -> words.getValue("!BankHolidays")
                }
            },
            onAdd = {},
            onRemove = {},
            onEdit = {},
        )
    }
}

// endregion
