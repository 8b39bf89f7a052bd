/*
 * Draws one clickable tab for a stopped event bar, placed by absolute offset inside the week view.
 * The tab's left edge is clamped to the scrolled-in edge. It takes its fill from the event's
 * resolved colour and shows the event name, a clock badge or both, chosen by measuring the name
 * against the space left. Taps report the visible tab's centre to the caller, and a single
 * accessibility label joins the spoken event, an optional moved-from text and the time-zone-change
 * note.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.movedFromText
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.screens.calendar_view.resolveEventColor
import com.ralrazo.ui.util.readableOn

/** Minimum tab width for showing the event name. */
private val MinWidthForName = 44.dp
/**
 * These paddings and the gap are used both by the Row below and by the clock-fit sum in showClock,
 * so changing one here changes both together.
 */
private val TabStart = 6.dp
private val TabEnd = 3.dp
private val ClockGap = 4.dp
private val ClockSize = 14.dp

// Rounded start corners, square end corners.
private val TabShape = RoundedCornerShape(
    topStart = 7.dp, bottomStart = 7.dp, topEnd = 0.dp, bottomEnd = 0.dp,
)

/**
 * The tab for a stopped bar: the event's own colour, its name and a clock
 * icon.
 *
 * It is drawn from the visible portion's left edge even when the bar has
 * scrolled past.
 */
@Composable
fun StoppedTab(
    info: EventLayout,
    left: Dp,
    right: Dp,
    top: Dp,
    height: Dp,
    scrollOffsetDp: Dp,
    theme: ThemeColourTransformer.Theme,
    inter: FontFamily,
    onEventTap: (EventInstance, Dp, Dp) -> Unit,
) {
    // Example: left 100dp, scroll 130dp, right 200dp gives visibleLeft 130dp and width 70dp; once
    // the scroll reaches right, width is zero or less and nothing is drawn.
    val visibleLeft = maxOf(left, scrollOffsetDp)
    val width = right - visibleLeft
    if (width <= 0.dp) return

    val colors = LocalCalendarColors.current
    // Ink is black on light fills and white on dark ones, so the name stays readable.
    val bg = resolveEventColor(info.event.event, theme)
    val ink = if (bg.toColour().isLight()) Color.Black else Color.White
    // The fill is first composited over the page background, so any translucency is resolved
    // before picking a tint for the clock.
    val clockTint = readableOn(bg.compositeOver(colors.bg), colors.bg)

    // listOfNotNull drops the moved-from part when movedFromMinute is null, leaving the event and
    // the stop note.
    val a11yLabel = listOfNotNull(
        SpokenLabels.event(info.event),
        info.movedFromMinute?.let { movedFromText(it) },
        "stopped at the time zone change",
    ).joinToString(", ")

    // The same style is used to measure and to draw the name, so the fit test matches what is
    // rendered.
    val nameStyle = LocalTextStyle.current.merge(
        TextStyle(fontSize = 11.sp * LocalWeekTypeScale.current, fontWeight = FontWeight.Bold, fontFamily = inter)
    )
    // The name's full rendered width decides whether the clock still fits
    // beside it.
    val density = LocalDensity.current
    // The measurer is remembered across recompositions; the measurement itself reruns on each
    // composition.
    val measurer = rememberTextMeasurer()
    val nameWidth = with(density) {
        measurer.measure(info.event.composedName, nameStyle).size.width.toDp()
    }
    // Below MinWidthForName only the clock is shown; with the name shown, the
    // clock appears only where the whole name fits beside it.
    val showName = width >= MinWidthForName
    // Example: width 60dp with a 30dp name needs 6+30+4+14+3 = 57dp, so the clock shows; with a
    // 40dp name it needs 67dp, so only the name shows; at 40dp width only the clock shows.
    val showClock = !showName ||
        width >= TabStart + nameWidth + ClockGap + ClockSize + TabEnd

    // The tap reports the horizontal centre of the visible part and the tab's top, not of the
    // whole bar.
    Box(
        modifier = Modifier
            .offset(visibleLeft, top)
            .width(width)
            .height(height)
            .background(bg, TabShape)
            .border(1.dp, ink.copy(alpha = 0.18f), TabShape)
            .clickable { onEventTap(info.event, visibleLeft + width / 2, top) }
            .a11yRow(a11yLabel),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            modifier = Modifier.padding(start = TabStart, end = TabEnd),
            horizontalArrangement = Arrangement.spacedBy(ClockGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight with fill false lets the name take only its own width but shrink when space
            // runs short, and the ellipsis then cuts it.
            if (showName) Text(
                text = info.event.composedName,
                style = nameStyle,
                color = ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The clock sits on a mostly opaque circle of the page background, so it stays visible
            // on any event colour.
            if (showClock) Box(
                modifier = Modifier
                    .size(ClockSize)
                    .background(colors.bg.copy(alpha = 0.85f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // No content description, because the row's label already says the event stopped.
                Icon(
                    imageVector = Icons.Default.Update,
                    contentDescription = null,
                    tint = clockTint,
                    modifier = Modifier.size(10.dp),
                )
            }
        }
    }
}
