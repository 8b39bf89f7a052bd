package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.clockText
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.calendar.ResizeEdgeHandles
import com.ralrazo.ui.calendar.edgeGrab
import com.ralrazo.ui.calendar.MovedSticker
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.composedEventName
import kotlinx.datetime.LocalTime

/** Height of one hour in the day grid. */
private val DAY_HOUR_HEIGHT: Dp = 168.dp / 12

/**
 * Height covered at the top of the scrolling day body; block labels stay clear of it.
 */
private val LocalDayStuckInset = compositionLocalOf { 0.dp }

// ───────────────── Day event block ─────────────────
@Composable
private fun DayStandaloneEventBlock(
    event: EventSeries,
    start: LocalTime,
    owner: EventOwner,
    colLeft: Dp,
    colWidth: Dp,
    dayYOffset: Dp,
    timeline: ClockTimeline,
    change: ClockChange?,
    scrollState: ScrollState,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    tabOverlap: TabOverlap? = null,
    resizable: Boolean = false,
    onClick: (EventSeries) -> Unit,
) {
    // Only starts inside the 24-hour day (0 to 1439 minutes) are drawn; any other start draws
    // nothing.
    val rawStartMin = start.hour * 60 + start.minute
    if (rawStartMin < 0 || rawStartMin >= 24 * 60) return

    // Position and height come from the timeline's drawn span rather than the raw start, so blocks
    // line up with the grid around a clock change.
    val (startMin, endMin) = drawnSpan(start, event.duration.toTotalMinutes(), timeline)
    // Each hour is 14dp, so a drawn start of 570 minutes sits 133dp below dayYOffset.
    val topDp = dayYOffset + DAY_HOUR_HEIGHT * startMin / 60f
    // The 4dp cut leaves a gap between back-to-back blocks. A 60-minute block would be 10dp, so
    // the 22dp floor keeps room for one label row.
    val heightDp = (DAY_HOUR_HEIGHT * (endMin - startMin) / 60f - 4.dp).coerceAtLeast(22.dp)

    // After a clock change, show the moved times and note the original start.
    val shift = if (change != null && timeline.isMoved(rawStartMin)) change.amount else null
    // The shift is set only when a change exists and the timeline marks this start as moved.
    val timeRange = if (shift != null) {
        val movedStart = timeline.movedClock(rawStartMin)
        "${clockText(movedStart)} – ${clockText(movedStart + event.duration.toTotalMinutes())}"
    } else {
        formatTimeRange(start, event.duration.toTotalMinutes())
    }
    // This is non-null exactly when shifted; it drives both the accessibility state and the
    // sticker below the block.
    val movedText = shift?.let { "Moved From ${clockText(rawStartMin)}" }

    val eventColor = resolveEventColor(event, theme)
    LocalCalendarColors.current

    // Keep the label visible while the block's top is scrolled under the header:
    // push it down by the hidden part, but never past the block's bottom.
    val stickyDensity = LocalDensity.current
    val stickyMarginDp = 4.dp
    // Scroll offset plus the stuck inset gives the body y-coordinate where the covered area ends.
    val scrollPxDp = with(stickyDensity) { scrollState.value.toDp() } + LocalDayStuckInset.current
    // How far the block's top is scrolled behind the header.
    val stickyLocalInBlock = (scrollPxDp - topDp).coerceAtLeast(0.dp)
    val labelHeight = if (heightDp > 32.dp) 28.dp else 16.dp
    // The upper bound is floored at the margin because coerceIn throws when max is below min. A
    // 22dp block gives 22-16-3=3dp, lifted to 4dp. On a 60dp block the bound is 29dp: scrolling
    // 20dp past the top pins the label at 24dp, and scrolling 50dp pins it at 29dp.
    val stickyPinnedY = (stickyLocalInBlock + stickyMarginDp).coerceIn(
        stickyMarginDp,
        (heightDp - labelHeight - 3.dp).coerceAtLeast(stickyMarginDp)
    )

    Box(
        modifier = Modifier
            .offset(x = colLeft + 6.dp, y = topDp)
            .width(colWidth - 12.dp)
            .height(heightDp)
            .helpTopic("day.block")
            .clip(RoundedCornerShape(6.dp))
            .background(eventColor)
            .clickable { onClick(event) }
            .then(movedText?.let { Modifier.a11yLabel(stateDescription = it) } ?: Modifier)
    ) {
        // Resize handles on both edges, sized to the block's height.
        if (resizable) ResizeEdgeHandles(this, true, true, false, edgeGrab(heightDp))
        // Vertical accent stripe on left edge
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(Color.Black.copy(alpha = 0.18f))
        )
        // Pick black or white text for contrast against the fill.
        val textColor = if (eventColor.toColour().isLight()) Color.Black else Color.White
        // Tall blocks stack the name above the time; short blocks keep a single row.
        val label = labelFor(heightDp)
        // A block overlapped by a tab uses a single row; a block entirely under the tab
        // shifts its label past the tab.
        val layoutStyle = when {
            // Compact stays as it is. Only Stacked is swapped, so a tab-overlapped block never
            // reaches the Stacked branch, which ignores labelOffset.
            tabOverlap != null && label == BlockLabel.Stacked -> BlockLabel.Inline
            else -> label
        }
        val labelOffset = if (tabOverlap?.entirelyUnderTab == true) tabOverlap.tabWidth + 4.dp else 0.dp
        when (layoutStyle) {
            // Only the stacked layout follows stickyPinnedY; the row layouts stay at a fixed top
            // or centre.
            BlockLabel.Stacked -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 7.dp, top = stickyPinnedY, end = 4.dp, bottom = 3.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = composedEventName(event.title, event.qualifier, textColor),
                    fontSize = 11.sp, fontWeight = FontWeight.Bold, color = textColor,
                    fontFamily = inter, overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                Text(
                    text = timeRange,
                    fontSize = 9.sp, fontWeight = FontWeight.SemiBold,
                    color = textColor.copy(alpha = 0.75f),
                    fontFamily = inter, maxLines = 1
                )
            }
            BlockLabel.Inline -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 7.dp + labelOffset, top = 3.dp, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A weight with fill = false lets the name shrink and ellipsize first, so the time
                // range keeps its full width.
                Text(
                    text = composedEventName(event.title, event.qualifier, textColor),
                    fontSize = 11.sp, fontWeight = FontWeight.Bold, color = textColor,
                    fontFamily = inter, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Text(
                    text = timeRange,
                    fontSize = 9.sp, fontWeight = FontWeight.SemiBold,
                    color = textColor.copy(alpha = 0.75f),
                    fontFamily = inter, maxLines = 1
                )
            }
            BlockLabel.Compact -> Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 7.dp + labelOffset, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = composedEventName(event.title, event.qualifier, textColor),
                    fontSize = 9.sp, fontWeight = FontWeight.Bold, color = textColor,
                    fontFamily = inter, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Text(
                    text = timeRange,
                    fontSize = 8.sp, fontWeight = FontWeight.SemiBold,
                    color = textColor.copy(alpha = 0.75f),
                    fontFamily = inter, maxLines = 1
                )
            }
        }
    }

    if (movedText != null) {
        // The sticker sits directly under the block's bottom edge, using the same 6dp horizontal
        // inset.
        MovedSticker(movedText, eventColor, inter, colLeft + 6.dp, colWidth - 12.dp, topDp + heightDp)
    }
}
