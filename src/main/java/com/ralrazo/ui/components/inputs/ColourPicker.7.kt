package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MiniCalendarStrip(
    pillColour: Color,
    labelColor: Color,
    bodyFont: FontFamily,
) {
    // Sample week with a few days filled in to preview the pill colour.
    val days = listOf(12, 13, 14, 15, 16, 17, 18)
    // Three consecutive days, so the filled bars sit side by side and preview the colour across a
    // run.
    val filledDays = setOf(13, 14, 15)

    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) on each column splits the row width equally among the seven days.
        days.forEach { day ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An 8sp line height keeps the 7sp label tight above its bar.
                Text(
                    text = day.toString(),
                    color = labelColor,
                    fontSize = 7.sp,
                    fontFamily = bodyFont,
                    lineHeight = 8.sp,
                )
                // Unfilled days still draw a transparent 4dp bar, so every column keeps the same
                // height and the labels stay aligned.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(
                            color = if (day in filledDays) pillColour else Color.Transparent,
                            shape = RoundedCornerShape(2.dp),
                        ),
                )
            }
        }
    }
}
