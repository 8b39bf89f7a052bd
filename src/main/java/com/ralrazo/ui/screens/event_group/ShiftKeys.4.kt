package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.Icon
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

// Draws a bordered row with an icon and a "Tap a Day to Start" label
// using the calendar's accent colours.
@Composable
fun TapADayToStart(modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    // Shared by clip and border so the fill and the 1.5dp outline follow the same 10dp corners.
    val shape = RoundedCornerShape(10.dp)
    // Order matters: the bottom padding comes before clip and background, so it stays a
    // transparent gap outside the box, while the last padding sits inside the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(shape)
            .background(colors.accentBg)
            .border(1.5.dp, colors.accent, shape)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description, as the label beside it already gives the row's meaning.
        Icon(Icons.Outlined.EventAvailable, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = colors.accent)
        Text(
            text = "Tap a Day to Start",
            color = colors.accent,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}
