package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.calendar.ResizeEdgeHandles
import com.ralrazo.ui.calendar.edgeGrab
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.components.composedEventName

// ── Layout constants ──────────────────────────────────────────────────────

private val DAY_HOUR_HEIGHT = 64.dp

private val TAB_HEIGHT = 22.dp

/** Extra top inset added to the scroll position when deciding where the pinned parent row sits. */
private val LocalDayStuckInset: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/**
 * Draws a parent event: a name tab just above its start line, a tinted block over its span with
 * optional resize handles, its inner events, and a pinned name row while the grid is scrolled
 * through the parent. The tab and the pinned row open the parent via [onClick]; inner events
 * report through [onInnerClick].
 */
@Composable
private fun DayParentEventBlock(
    parent: EventInstance,
    colLeft: Dp,
    colWidth: Dp,
    dayYOffset: Dp,
    timeline: ClockTimeline,
    scrollState: ScrollState,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    resizable: Boolean = false,
    onClick: (EventSeries) -> Unit,
    onInnerClick: (EventInstance) -> Unit,
) {
    // Parents starting outside the day are not drawn.
    val parentStart = parent.time.hour * 60 + parent.time.minute
    // Minutes since midnight, so 09:30 gives 570; the valid range is 0 through 1439.
    if (parentStart < 0 || parentStart >= 1440) return
    // The drawn span is in minutes, like parentStart, since both ends are divided by 60 to get
    // hours.
    val (drawnParentStart, drawnParentEnd) = drawnSpan(parent, timeline)
    // With 64 dp per hour, a drawn start of 570 minutes puts the top 608 dp below dayYOffset.
    val topDp = dayYOffset + DAY_HOUR_HEIGHT * drawnParentStart / 60f
    // Height follows the parent's drawn span, never below 22 dp.
    val headerHeight = (DAY_HOUR_HEIGHT * (drawnParentEnd - drawnParentStart) / 60f - 4.dp).coerceAtLeast(22.dp)

    // This one colour fills the tab and the pinned row, and tints the block at 13% alpha.
    val parentColor = resolveEventColor(parent.event, theme)
    // Read only so the block depends on the calendar colours local.
    LocalCalendarColors.current
    val density = LocalDensity.current
    // The 6 dp inset on each side is why the width below loses 12 dp.
    val headerLeft = colLeft + 6.dp
    val headerWidth = colWidth - 12.dp

    // ── Tab on the top border ─────────────────────────────────────────
    // A fixed-height tab that sits above the event's start line and is at most as wide as the
    // block. It shows the event name (ellipsized) and the time range; tapping it opens the parent.
    Box(
        modifier = Modifier
            .offset(headerLeft, topDp - TAB_HEIGHT)
            .widthIn(max = headerWidth)
            .height(TAB_HEIGHT)
            .helpTopic("day.parent")
            .clip(
                androidx.compose.foundation.shape.RoundedCornerShape(
                    topStart = 5.dp, topEnd = 5.dp, bottomStart = 0.dp, bottomEnd = 0.dp,
                ),
            )
            .background(parentColor)
            .clickable { onClick(parent.event) }
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Black or white text is picked from the fill's lightness so the name stays readable.
        val tabContentColor = if (parentColor.toColour().isLight()) Color.Black else Color.White
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // weight with fill = false lets the name shrink and ellipsize without stretching. The
            // unweighted time range keeps its full width.
            Text(
                composedEventName(parent.title, parent.qualifier, tabContentColor),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                color = tabContentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Text(
                formatEventTimeRange(parent),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
                color = tabContentColor.copy(alpha = 0.72f),
                maxLines = 1,
            )
        }
    }
    // ── Full parent: tinted block with a parent-colour top border ─────
    Box(
        modifier = Modifier
            .offset(headerLeft, topDp)
            .width(headerWidth)
            .height(headerHeight)
            .clip(
                androidx.compose.foundation.shape.RoundedCornerShape(
                    topStart = 0.dp, topEnd = 4.dp, bottomEnd = 4.dp, bottomStart = 4.dp,
                ),
            )
            .background(parentColor.copy(alpha = 0.13f))
            .then(Modifier.drawTopBorder(parentColor, strokeDp = 2.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // ── Resize handles on the top and bottom edges ────────────────
        if (resizable) {
            ResizeEdgeHandles(true, true, false, edgeGrab(headerHeight))
        }
    }

    // ── Inner events of the parent ────────────────────────────────────
    for (evt in parent.innerEvents) {
        // Inner events get the same column and day offset as the parent, so they place themselves
        // on the day grid rather than inside the block.
        DayInnerEventBlock(
            evt,
            colLeft,
            colWidth,
            dayYOffset,
            timeline,
            inter,
            theme,
            onInnerClick
        )
    }

    // ── Stuck name row ────────────────────────────────────────────────
    // While the scroll position (plus the stuck inset) lies inside the parent's span, pin the
    // name and time range at the top of the visible area; tapping it opens the parent.
    val headerVisualBottom = 28.dp
    // scrollState.value is in pixels, so it is converted to dp before being compared with topDp.
    val stuckTopDp = with(density) { scrollState.value.toDp() } + LocalDayStuckInset.current
    // The pinned row shows only while the pin point is strictly inside the block and more than 28
    // dp above its bottom. For a 608 dp top and 124 dp height, that is between 608 and 704 dp. A
    // block at the 22 dp minimum never shows it.
    if (stuckTopDp > topDp && stuckTopDp < topDp + headerHeight - headerVisualBottom) {
        // The row hangs 6 dp below the pin point and is right-aligned in the block width, which is
        // why only its left corners are rounded.
        Box(
            modifier = Modifier
                .offset(headerLeft, stuckTopDp + 6.dp)
                .width(headerWidth),
            contentAlignment = Alignment.TopEnd,
        ) {
            // Same contrast rule as the tab.
            val contentColor = if (parentColor.toColour().isLight()) Color.Black else Color.White
            Row(
                modifier = Modifier
                    .helpTopic("day.parent")
                    .clip(
                        androidx.compose.foundation.shape.RoundedCornerShape(
                            topStart = 6.dp, bottomStart = 6.dp,
                        )
                    )
                    .background(parentColor)
                    .clickable { onClick(parent.event) }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    composedEventName(parent.title, parent.qualifier, contentColor),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    color = contentColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    formatEventTimeRange(parent),
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                    color = contentColor.copy(alpha = 0.72f),
                    maxLines = 1,
                )
            }
        }
    }
}
