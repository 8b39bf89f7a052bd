package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.clickable

@Composable
fun MemberPicker(
    names: List<String>,
    selectedIndex: Int,
    progress: Float,
    onSelect: (Int) -> Unit,
    colors: CalendarColors,
    bodyFont: FontFamily,
) {
    // The sliding pill is used only for up to three names. Longer lists use WhoseCalendarRow,
    // which gets neither progress nor colors.
    if (names.size <= 3) {
        MemberPill(names, selectedIndex, progress, onSelect, colors, bodyFont)
    } else {
        WhoseCalendarRow(names, selectedIndex, onSelect)
    }
}

@Composable
private fun MemberPill(
    names: List<String>,
    selectedIndex: Int,
    progress: Float,
    onSelect: (Int) -> Unit,
    colors: CalendarColors,
    bodyFont: FontFamily,
) {
    val accent = colors.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(colors.surface2)
            .padding(3.dp)
            .drawBehind {
                // Sliding highlight behind the selected member, positioned by progress
                if (names.isEmpty()) return@drawBehind
                // Each name gets an equal share of the padded inner width, and progress counts in
                // names. For example, a width of 300 with 3 names gives segments of 100, and a
                // progress of 1.5 puts the highlight's left edge at 150, halfway between the
                // second and third name.
                val segment = size.width / names.size
                drawRoundRect(
                    color = accent,
                    topLeft = Offset(segment * progress, 0f),
                    size = Size(segment, size.height),
                    cornerRadius = CornerRadius(size.height / 2f),
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        names.forEachIndexed { index, name ->
            val src = remember { MutableInteractionSource() }
            Text(
                text = name,
                modifier = Modifier
                    .weight(1f)
                    .clickable(interactionSource = src, indication = null) { onSelect(index) }
                    .padding(horizontal = 0.dp, vertical = 6.dp),
                color = if (index == selectedIndex) colors.bg else colors.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
