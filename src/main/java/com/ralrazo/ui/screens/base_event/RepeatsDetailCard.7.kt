/*
 * Draws a full-width tappable bar that reports how many repeats have ended and shows an up or down
 * arrow for whether that list is expanded. It holds no state: the caller owns the open flag and
 * changes it in onToggle, and the bar only reflects it.
 */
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

@Composable
private fun EndedBar(count: Int, open: Boolean, onToggle: () -> Unit) {
    val c = LocalCalendarColors.current
    // The clickable modifier comes before background and padding, so the whole padded, tinted area
    // responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .background(c.surface2.copy(alpha = 0.45f))
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description; the text carries the meaning.
        Icon(
            Icons.Outlined.Schedule,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = c.textDim,
        )
        // Count 1 gives "  1 ended repeat" and any other count, including 0, uses the plural, e.g.
        // "  3 ended repeats". The leading spaces set the gap after the icon, and weight(1f)
        // pushes the arrow to the right edge.
        Text(
            if (count == 1) "  1 ended repeat" else "  $count ended repeats",
            modifier = Modifier.weight(1f),
            style = CalendarText.XS,
            fontWeight = FontWeight.W500,
            color = c.textDim,
            letterSpacing = 1.sp,
            maxLines = 1,
        )
        // The arrow points up while the list is open and down while it is closed.
        Icon(
            imageVector = if (open) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = c.textDim,
        )
    }
}
