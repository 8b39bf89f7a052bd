package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.util.readableOn

// One day cell of the date range picker: its label and the range decoration drawn behind it.
@Composable
private fun RangeDayCell(
    day: Int,
    slot: RangeSlot,
    row: RowEdge,
    isToday: Boolean,
    accent: Color,
    colors: CalendarColors,
    inset: Dp,
    onClick: () -> Unit,
    modifier: Modifier,
    isWas: Boolean = false,
) {
    val body = LocalBodyFontFamily.current
    val isCap = slot == RangeSlot.Start || slot == RangeSlot.End || slot == RangeSlot.Single
    // Legible ink for a numeral sitting on the accent colour.
    val capInk = remember(accent) { readableOn(Color.White, accent) }
    val band = accent.copy(alpha = 0.18F)
    val wasRing = colors.faint

    // The remembered source survives recomposition. With a null indication, taps draw no ripple
    // over the band.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .drawBehind { rangeDayCellDraw(inset, slot, row, band, isCap, accent, isToday, capInk, isWas, wasRing, this) },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = day.toString(),
            color = if (isCap) capInk else if (isToday) accent else colors.text,
            fontSize = 14.sp,
            fontWeight = when {
                isCap -> FontWeight.Bold
                isToday -> FontWeight.Bold
                else -> FontWeight.Medium
            },
            fontFamily = body,
        )
    }
}

/**
 * Paints the band for one day inside the range. The band fills towards its neighbours in the range
 * and only rounds where a middle run meets the start or end of a row.
 *
 * The band is inset top and bottom ([inset]) from the day cell.
 */
private fun DrawScope.drawBand(
    slot: RangeSlot,
    row: RowEdge,
    inset: Float,
    radius: Float,
    colour: Color,
) {
    val cx = size.width / 2f
    // A cell fills a half only towards a range neighbour on the same row: End reaches left unless
    // it opens a row, Start reaches right unless it closes one.
    val fillStart = slot == RangeSlot.Middle || (slot == RangeSlot.End && row != RowEdge.Start)
    val fillEnd = slot == RangeSlot.Middle || (slot == RangeSlot.Start && row != RowEdge.End)
    // Single, and a Start or End whose neighbour sits on another row, get no band.
    if (!fillStart && !fillEnd) return

    val roundStart = slot == RangeSlot.Middle && row == RowEdge.Start
    val roundEnd = slot == RangeSlot.Middle && row == RowEdge.End
    // A rounded end overrides the fill and stops one radius past the centre. With width 48 and
    // radius 16, a Middle opening a row spans 8 to 48.
    val left = when {
        roundStart -> cx - radius
        fillStart -> 0f
        else -> cx
    }
    val right = when {
        roundEnd -> cx + radius
        fillEnd -> size.width
        else -> cx
    }

    // Only the band's own rounded ends get corners; all other corners stay square.
    val startCorner = if (roundStart) CornerRadius(radius) else CornerRadius.Zero
    val endCorner = if (roundEnd) CornerRadius(radius) else CornerRadius.Zero
    val shape = Path().apply {
        // RoundRect takes corners clockwise from top-left, so startCorner lands on the left pair
        // and endCorner on the right pair.
        addRoundRect(
            RoundRect(
                left, inset, right, size.height - inset,
                startCorner, endCorner, endCorner, startCorner,
            ),
        )
    }
    drawPath(shape, colour)
}
