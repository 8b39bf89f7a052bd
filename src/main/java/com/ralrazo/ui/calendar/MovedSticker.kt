package com.ralrazo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.util.readableOn

/**
 * Also sets MovedStickerInside and the vertical offset, so changing it moves the badge.
 */
private val StickerHeight = 16.dp
private val StickerPadding = 7.dp
private val StickerIcon = 10.dp
private val StickerGap = 3.dp
private val StickerRim = 1.5.dp

/** Half the sticker's height, plus a sliver - how far in from the block's bottom edge it hangs. */
val MovedStickerInside: Dp = StickerHeight / 2 + 2.dp

/**
 * The "moved here" sticker - a small clock badge with a status-ring border, centered on the
 * destination block's bottom edge near its right end. It has a background fill and a soft
 * shadow so it reads as a badge, not part of the event underneath.
 *
 *   [ring] [icon] Moved From 9:00 AM [ring]
 *
 * Only the icon shows when the block is too narrow; the words are dropped/surfaced
 * automatically from the measured width.
 */
@Composable
fun MovedSticker(
    text: String,
    eventColor: Color,
    inter: FontFamily,
    blockLeft: Dp,
    blockWidth: Dp,
    blockBottom: Dp,
    /** Lifts the sticker that much above `blockBottom`. */
    rise: Dp = 0.dp
) {
    val colors = LocalCalendarColors.current
    // Event color composited over the column's background, so the ring stays readable.
    val ink = eventColor.compositeOver(colors.bg).readableOn(colors.bg)
    // Drives both measurement and drawing. Trimming the line height to 10sp keeps the glyphs
    // centered inside the 16dp pill.
    val style = LocalTextStyle.current.merge(
        TextStyle(
            fontSize = 8.5.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
            lineHeight = 10.sp,
            lineHeightStyle =
                LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both
                )
        )
    )
    // Measured with the same style the Text draws with, so the width test matches what renders.
    // With 60dp of text, fullWidth is 14 + 10 + 3 + 60 + 3 = 90dp, so words show only on blocks of
    // at least 102dp. The extra 12dp covers the row's 6dp end inset plus some slack.
    val textWidth: Dp = with(LocalDensity.current) {
        rememberTextMeasurer().measure(text, style).size.width.toDp()
    }
    // icon + gap + text + inner side padding + the outer rim's own width on each end.
    val fullWidth = StickerPadding * 2 + StickerIcon + StickerGap + textWidth + StickerRim * 2
    // Surface the words only once there's comfortably room for them; otherwise show the icon alone.
    val withWords = blockWidth >= fullWidth + 12.dp

    // Centered on the block's bottom edge, lifted by `rise`.
    // `zIndex(1f)` keeps the sticker on top of any overlap with the next block in the same column.
    val stickerModifier = Modifier
        .zIndex(1f)
        .offset(x = blockLeft, y = blockBottom - StickerHeight / 2 - rise)
        .width(blockWidth)
        .height(StickerHeight)
        // Purely decorative - hidden from accessibility services.
        .a11yDecorative()
    // Spans the whole block width so CenterEnd pins the pill 6dp in from the block's right end.
    // Its height is StickerHeight, so the y offset centers it on the bottom edge.
    Box(modifier = stickerModifier, contentAlignment = Alignment.TopStart) {
        // Order matters: shadow before background so the shadow follows the circle, border drawn
        // over the fill, then inner padding. Icon-only, 3 + 10 + 3 = 16dp equals StickerHeight, so
        // the pill is a circle.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 6.dp)
                .fillMaxHeight()
                .shadow(2.dp, CircleShape)
                .background(colors.bg, CircleShape)
                .border(StickerRim, ink, CircleShape)
                .padding(horizontal = if (withWords) StickerPadding else 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(StickerGap)
        ) {
            // No description, since the whole sticker is already hidden from accessibility
            // services.
            Icon(
                Icons.Default.Update,
                contentDescription = null,
                tint = ink,
                modifier = Modifier.size(StickerIcon)
            )
            if (withWords) {
                Text(text, color = ink, maxLines = 1, style = style)
            }
        }
    }
}

/**
 * Formats an event's pre-move source slot into a label for the sticker - e.g. `Moved From 9:00 AM`.
 */
fun movedFromText(minute: Int): String = "Moved From ${clockText(minute)}"
