package com.ralrazo.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.ui.adaptive.clickable
import kotlinx.datetime.LocalTime

// Tappable row that shows the chosen time and, if set, the day offset.
@Composable
private fun ExactTimePickerLauncher(
    time: LocalTime,
    dayOffset: Int,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFontFamily = rememberBodyFontFamily()
    Column(modifier = Modifier.fillMaxWidth()) {
        FieldLabel("Time")
        Spacer(modifier = Modifier.height(8.dp))
        // Remembered so the same source survives recomposition instead of being recreated on every
        // frame.
        val interactionSource = remember { MutableInteractionSource() }
        // Modifier order matters: clip comes before background so the fill follows the 12.dp
        // corners, and padding comes after clickable so the whole row, padding included, takes the
        // tap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface2)
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                // Shows only hour and minute; seconds in the time are ignored.
                Text(
                    text = "${twoDigits(time.hour)}:${twoDigits(time.minute)}",
                    color = colors.text,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFontFamily,
                )
                // Zero or negative offsets show no second line; 1 reads "+1 day", 3 reads "+3
                // days".
                if (dayOffset > 0) {
                    Text(
                        text = "+$dayOffset ${if (dayOffset == 1) "day" else "days"}",
                        color = colors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFontFamily,
                    )
                }
            }
            // SpaceBetween keeps this hint at the right edge, opposite the time.
            Text(
                text = "Choose time",
                color = colors.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFontFamily,
            )
        }
    }
}
