/*
 * Compact square keys for a shift picker: a day-off key, a "+" key that adds a custom day-off
 * mark, and a wrapper that puts a name above any key. Colours come from the composition locals
 * LocalCalendarColors and LocalAccentColor, so these keys must sit inside a tree that provides
 * them. A picked day-off key is marked by the pickedRing modifier, which draws two rounded bands
 * outside the key's own bounds.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A day-off key, a compact square matching a shift key, ringed when picked. */
@Composable
private fun DayOffKeyButton(
    code: String,
    picked: Boolean,
    onClick: () -> Unit
) {
    val accent = LocalAccentColor.current
    val theme = LocalCalendarColors.current
    val shape = RoundedCornerShape(12.dp)
    // pickedRing comes before clip in the chain, so its drawing outside the key's bounds is not
    // cut off by the later clip.
    Box(
        Modifier
            .size(KeySize)
            .then(if (picked) Modifier.pickedRing(shape, theme.surface, accent) else Modifier)
            .clip(shape)
            .background(theme.chip)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(code, color = theme.onBackground, style = KhmerDaySans(13.sp, FontWeight.Bold))
    }
}

/** The "+" key at the end of the day-off row, to add a custom day-off mark. */
@Composable
private fun AddKeyButton(onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // Clipping before the background makes the fill follow the 12.dp rounded corners, and the
    // border uses the same shape so its outline lines up with the fill.
    Box(
        Modifier.size(KeySize).clip(RoundedCornerShape(12.dp)).background(colors.surface)
            .border(1.dp, colors.outline, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Filled.Add, contentDescription = "Add",
            tint = colors.onSurfaceVariant, modifier = Modifier.size(18.dp)
        )
    }
}

/** A key with its name drawn above it. */
@Composable
private fun KeyWithName(name: String, nameColour: Color, key: @Composable () -> Unit) {
    // The name and key are centred on one vertical axis, so a name wider or narrower than the key
    // stays centred over it.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        KeyName(name, nameColour)
        key()
    }
}

/**
 * The picked ring: a [gap]-coloured band just outside the [shape], then a [colour] band outside
 * that, both following the shape's corner radius.
 */
private fun Modifier.pickedRing(shape: RoundedCornerShape, gap: Color, colour: Color): Modifier =
    drawBehind {
        val gapPx = PickedGap.toPx()
        val ringPx = PickedRing.toPx()
        // The top-left corner radius stands for all four corners, and any outline that is not
        // Outline.Rounded gives 0, which draws square bands.
        val corner = (shape.createOutline(size, layoutDirection, this) as? Outline.Rounded)
            ?.roundRect?.topLeftCornerRadius?.x ?: 0f

        // A stroked band of the given width whose outer edge lies `outset` outside the bounds.
        fun ring(outset: Float, ringColour: Color, width: Float) {
            // A stroke is centred on its path, so the path is inset by width / 2 to put the outer
            // edge exactly `outset` outside the bounds. For example, outset 4 and width 4 give
            // topLeft (-2, -2), so the band spans from -4 to 0. The radius is grown by the same
            // amount so the band stays concentric with the key's corners.
            drawRoundRect(
                color = ringColour,
                topLeft = Offset(-outset + width / 2, -outset + width / 2),
                size = Size(size.width + 2 * outset - width, size.height + 2 * outset - width),
                cornerRadius = CornerRadius(corner + outset - width / 2),
                style = Stroke(width = width)
            )
        }

        // The gap band fills 0 to gapPx outside the key, and the coloured band, with outset gapPx
        // + ringPx and width ringPx, starts exactly where the gap ends, so the two bands touch
        // without overlapping.
        ring(gapPx, gap, gapPx)
        ring(gapPx + ringPx, colour, ringPx)
    }
