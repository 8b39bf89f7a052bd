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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right
import obnotor.composeapp.generated.resources.repeat
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.help.helpTopic
import org.jetbrains.compose.resources.painterResource

/**
 * Header for the repeats card, with the title, a chevron and an add pill.
 */
@Composable
private fun RepeatsHeader(
    onOpenRepeatSheet: () -> Unit,
    onAdd: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // Order matters: clickable comes before padding, so the padded area is part of the touch
    // target, and the help topic wraps the whole row.
    Row(
        // Tapping the header row opens the repeat sheet.
        modifier = Modifier
            .helpTopic("page.repeats")
            .fillMaxWidth()
            .clickable(onClick = onOpenRepeatSheet)
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 34dp tile around an 18dp icon leaves 8dp on each side.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.accentBg),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative, so no content description; screen readers get the row's meaning from the
            // chevron instead.
            Icon(painterResource(Res.drawable.repeat), null, modifier = Modifier.size(18.dp), tint = colors.accent)
        }
        // Label and chevron take the remaining width ahead of the add pill.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "REPEATS",
                color = colors.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                fontFamily = LocalBodyFontFamily.current,
            )
            Icon(
                painterResource(Res.drawable.chevron_right), "Edit the repeat",
                modifier = Modifier.padding(start = 4.dp).size(13.dp), tint = colors.faint,
            )
        }
        // The pill has its own callback and help topic, separate from the row's, so adding and
        // opening the sheet are distinct actions.
        DetailAddPill(onClick = onAdd, modifier = Modifier.helpTopic("page.repeats-add"))
    }
}
