package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.tags.rememberTagChipPaint
import com.ralrazo.ui.components.tags.tagChip
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

// Line height used by the compact variant of a tag chip.
private val CompactMetaLineHeight = 13.sp

/**
 * A small glyph with an optional count beside it, tinted to the muted
 * metadata colour.
 */
@Composable
private fun Mark(icon: DrawableResource, count: Int?, description: String) {
    val colors = LocalCalendarColors.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = description,
            modifier = Modifier.size(14.dp),
            tint = colors.muted,
        )
        // A null count shows the icon alone, while a zero count still shows "0".
        if (count != null) {
            Text(
                text = count.toString(),
                color = colors.muted,
                fontSize = 11.sp,
                fontFamily = LocalBodyFontFamily.current,
            )
        }
    }
}

@Composable
fun TagChip(name: String, colour: Colour, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Background and ink colours come from the shared tag chip paint.
    val paint = rememberTagChipPaint(colour)
    // Compact shrinks the font, corner radius and padding by 1 unit each: 10sp text, 7dp corners,
    // 7dp by 2dp padding.
    val fontSize = if (compact) 10.sp else 11.sp
    // Compact chips pin the line height to 13sp so they stay short. The regular size leaves it
    // unspecified and uses the text style's own height.
    val lineHeight = if (compact) CompactMetaLineHeight else TextUnit.Unspecified
    // tagChip comes before padding in the modifier chain, so the chip's shape and paint cover the
    // padded area and the text sits inside it. maxLines = 1 keeps every chip one row tall.
    Text(
        text = name,
        modifier = modifier.tagChip(paint, RoundedCornerShape(if (compact) 7.dp else 8.dp))
            .padding(horizontal = if (compact) 7.dp else 8.dp, vertical = if (compact) 2.dp else 3.dp),
        color = paint.ink,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = lineHeight,
        maxLines = 1,
    )
}

@Composable
private fun OverdueChip(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = LocalCalendarColors.current.danger,
    ) {
        // No colour is set here, so the text takes the content colour the Surface provides.
        Text(
            "OVERDUE",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
        )
    }
}

@Composable
private fun ChooseChip(modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = colors.accentBg,
    ) {
        // The ink is set explicitly to accent, to contrast with the accentBg fill.
        Text(
            "CHOOSE",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = colors.accent,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
        )
    }
}
